/*
 * Assembles a plain-text health report for a mod instance as a list of lines. buildFullReport
 * takes the mod catalog and the issues keyed by mod id, then calls one private section builder
 * after another. Each builder appends its own header and content to the shared list. Most builders
 * work only from the catalog and issue map; the others also read runtime, config, launch, crash
 * and log state through static helpers. None of the builders returns a value, so the order of the
 * calls in buildFullReport is the order of the sections in the report.
 */
package com.echo.core;

import com.echo.runtime.RuntimeBridge;
import com.echo.util.EchoCollections;

import java.io.IOException;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Builds a deep instance health report. */
public final class DiagnosticsReporter {
    /**
     * Formats the report timestamp in the JVM's default time zone, with root locale so the digits
     * and separators don't change with the user's language.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withLocale(Locale.ROOT)
            .withZone(ZoneId.systemDefault());
    /**
     * Marks a log line as error-like when any of these terms appears anywhere in it, ignoring
     * case. The check uses find, so a term inside a longer word or phrase still counts.
     */
    private static final Pattern LOG_ERROR = Pattern.compile(
            "\\[ERROR\\]|ERROR|FATAL|Exception|Crash|Failed to load|Incompatible|was not found|Mixin apply failed",
            Pattern.CASE_INSENSITIVE);
    /**
     * Captures an id of 2 to 64 lowercase letters, digits, underscores or hyphens that follows
     * "mod" plus at least one space or quote. For example, the text mod "sodium" yields sodium. A
     * captured id counts only if the catalog has it.
     */
    private static final Pattern MOD_ID_IN_LOG = Pattern.compile("mod[\\s\"]+([a-z0-9_-]{2,64})", Pattern.CASE_INSENSITIVE);
    /**
     * Caps how many error-like lines the log section prints; the newest are kept.
     */
    private static final int MAX_LOG_HITS = 30;
    /**
     * Upper bound on the numbered recommendation list.
     */
    private static final int MAX_RECOMMENDATIONS = 14;

    /**
     * Not instantiable; every member is static.
     */
    private DiagnosticsReporter() {}

    /**
     * Sections come in a fixed order with one blank line between them. Health is computed before
     * any section runs so it can sit in the header; it looks only at the issue map. Each call
     * reads fresh runtime, disk and log state, so two reports taken a moment apart can differ.
     */
    public static List<String> buildFullReport(List<ModEntry> mods, Map<String, List<ModIssue>> issues) {
        List<String> lines = new ArrayList<>();
        String health = healthLabel(issues);
        lines.add("=== Echo Reload Deep Diagnostics ===");
        lines.add("Generated: " + TIME.format(java.time.Instant.now()));
        lines.add("Health: " + health);
        lines.add("");
        appendSummary(lines, mods, issues);
        lines.add("");
        appendEnvironment(lines);
        lines.add("");
        appendEchoReload(lines);
        lines.add("");
        appendLogScan(lines, mods);
        lines.add("");
        appendCrashSignals(lines);
        lines.add("");
        appendModBreakdown(lines, mods, issues);
        lines.add("");
        appendDependencyDeepDive(lines, mods, issues);
        lines.add("");
        appendJarIntegrity(lines, mods);
        lines.add("");
        appendPerModIssues(lines, mods, issues);
        lines.add("");
        appendRecommendations(lines, mods, issues);
        return lines;
    }

    /**
     * Errors take priority over warnings: with 2 errors and 5 warnings the label is "CRITICAL — 2
     * error(s)" and the warnings go unmentioned. The OK label shows only when both counts are
     * zero.
     */
    private static String healthLabel(Map<String, List<ModIssue>> issues) {
        int errors = ModDiagnostics.countErrors(issues);
        int warnings = ModDiagnostics.countWarnings(issues);
        if (errors > 0) {
            return "CRITICAL — " + errors + " error(s)";
        }
        if (warnings > 0) {
            return "WARNING — " + warnings + " warning(s)";
        }
        return "OK — no blocking issues detected";
    }

    /**
     * Jar counts only include entries whose jar is on disk, so jars always equals enabled plus
     * disabled. Classpath-only means loaded at runtime with no jar on disk. "Enabled but not
     * loaded" uses the same filter as the breakdown and recommendation sections, so the three
     * numbers agree.
     */
    private static void appendSummary(List<String> lines, List<ModEntry> mods, Map<String, List<ModIssue>> issues) {
        int jars = (int) mods.stream().filter(ModEntry::jarOnDisk).count();
        int enabled = (int) mods.stream().filter(m -> m.jarOnDisk() && m.enabled()).count();
        int disabled = (int) mods.stream().filter(m -> m.jarOnDisk() && !m.enabled()).count();
        int loaded = (int) mods.stream().filter(ModEntry::loadedInGame).count();
        int classpathOnly = (int) mods.stream().filter(m -> !m.jarOnDisk() && m.loadedInGame()).count();
        int withConfig = (int) mods.stream().filter(ModEntry::hasConfig).count();
        int notLoaded = (int) mods.stream()
                .filter(m -> m.jarOnDisk() && m.enabled() && !m.loadedInGame())
                .count();
        lines.add("=== Summary ===");
        lines.add("Mods in catalog: " + mods.size());
        lines.add("Jars on disk: " + jars + " | Enabled: " + enabled + " | Disabled: " + disabled);
        lines.add("Loaded in runtime: " + loaded + " | Classpath-only: " + classpathOnly);
        lines.add("Enabled but not loaded: " + notLoaded);
        lines.add("With config files: " + withConfig);
        lines.add("Issues: " + ModDiagnostics.countIssues(issues)
                + " | Errors: " + ModDiagnostics.countErrors(issues)
                + " | Warnings: " + ModDiagnostics.countWarnings(issues));
        // Each loader line is added only when the runtime reports a version for that id, so a
        // report usually shows the game line plus whichever loader is present.
        RuntimeBridge.get().modVersion("minecraft").ifPresent(v -> lines.add("Minecraft: " + v));
        RuntimeBridge.get().modVersion("fabricloader").ifPresent(v -> lines.add("Fabric Loader: " + v));
        RuntimeBridge.get().modVersion("neoforge").ifPresent(v -> lines.add("NeoForge: " + v));
        RuntimeBridge.get().modVersion("forge").ifPresent(v -> lines.add("Forge: " + v));
    }

    private static void appendEnvironment(List<String> lines) {
        lines.add("=== Environment ===");
        lines.addAll(EnvironmentDump.build());
        Path gameDir = GameDirectory.get();
        try {
            // If the file store can't be read, the disk-free line is left out and the report goes
            // on.
            long usable = java.nio.file.Files.getFileStore(gameDir).getUsableSpace();
            lines.add("Disk free (game drive): " + formatBytes(usable));
        } catch (IOException ignored) {
        }
        Runtime rt = Runtime.getRuntime();
        // Used heap is total minus free at this moment. Integer division by 1024 twice rounds down
        // to whole MiB.
        long used = rt.totalMemory() - rt.freeMemory();
        lines.add("JVM heap used: " + (used / 1024 / 1024) + " MB / " + (rt.maxMemory() / 1024 / 1024) + " MB max");
    }

    private static void appendEchoReload(List<String> lines) {
        lines.add("=== Echo Reload / launch ===");
        Path profile = LaunchProfileWriter.profilePath();
        lines.add("Launch profile: " + profile.toAbsolutePath()
                + (java.nio.file.Files.isRegularFile(profile) ? " (present)" : " (missing)"));
        // Counts as valid only when a saved command exists and passes isValid; an empty result and
        // an invalid command both show as missing.
        boolean cmdOk = LaunchCommandCapture.loadFullCommand()
                .filter(LaunchCommandCapture::isValid)
                .isPresent();
        lines.add("Auto relaunch enabled: " + EchoReloadConfig.get().allowExternalRestart());
        lines.add("Saved launch command: " + (cmdOk ? "valid" : "missing — enable Auto relaunch in Tools and launch from your mod launcher once"));
        lines.add("Legacy jar cleanup enabled: " + EchoReloadConfig.get().allowLegacyJarCleanup());
        lines.add("Echo Reload data: " + GameDirectory.get().resolve("echo-reload").toAbsolutePath());
        lines.add("Unclean shutdown flag: " + CrashSessionTracker.hadUncleanShutdown());
        lines.add("Pending crash marker: " + CrashSessionTracker.hasPendingCrash());
    }

    /**
     * Reads the log through LogCatalog and looks only at the last 1200 entries. With 4000 lines
     * read, the scan runs from index 2800. The same window goes to LogAnalyzer, so both parts of
     * the section cover the same lines.
     */
    private static void appendLogScan(List<String> lines, List<ModEntry> mods) {
        lines.add("=== Log scan (latest.log) ===");
        Path log = CrashReportCatalog.latestLog();
        // Returns early with a note when there is no regular file at the path, so none of the
        // later sections depend on this one.
        if (!java.nio.file.Files.isRegularFile(log)) {
            lines.add("(latest.log not found at " + log.toAbsolutePath() + ")");
            return;
        }
        try {
            lines.add("File: " + log.toAbsolutePath());
            lines.add("Size: " + LogCatalog.formatSize(java.nio.file.Files.size(log))
                    + " | Modified: " + LogCatalog.formatTime(java.nio.file.Files.getLastModifiedTime(log).toMillis()));
        } catch (IOException e) {
            lines.add("Could not stat log: " + e.getMessage());
        }
        List<String> logLines = LogCatalog.readLog(log, 4000);
        // An empty list, or one whose first entry is the reader's not-found marker, ends the
        // section here.
        if (logLines.isEmpty() || EchoCollections.first(logLines).startsWith("(file not found")) {
            lines.add("(log empty or unreadable)");
            return;
        }
        // Catalog ids, used to filter pattern captures down to mods that exist in this instance.
        Set<String> knownIds = mods.stream()
                .map(entry -> entry.metadata().id())
                .collect(Collectors.toCollection(HashSet::new));
        Map<String, Integer> modMentions = new HashMap<>();
        List<String> errorLines = new ArrayList<>();
        int start = Math.max(0, logLines.size() - 1200);
        for (int i = start; i < logLines.size(); i++) {
            String line = logLines.get(i);
            if (LOG_ERROR.matcher(line).find()) {
                // Long lines are cut to their first 157 characters plus an ellipsis. A
                // 300-character line prints as 158 characters.
                errorLines.add(line.length() > 160 ? line.substring(0, 157) + "…" : line);
            }
            // A set per line, so an id found by both the regex and the substring pass still adds
            // one mention for that line.
            Set<String> lineIds = new HashSet<>();
            Matcher m = MOD_ID_IN_LOG.matcher(line);
            while (m.find()) {
                String id = m.group(1).toLowerCase(Locale.ROOT);
                if (knownIds.contains(id)) {
                    lineIds.add(id);
                }
            }
            // A plain substring check on every scanned line, not only error lines. Each id counts
            // at most once a line.
            for (ModEntry mod : mods) {
                String id = mod.metadata().id();
                if (line.toLowerCase(Locale.ROOT).contains(id)) {
                    lineIds.add(id);
                }
            }
            lineIds.forEach(id -> modMentions.merge(id, 1, Integer::sum));
        }
        lines.add("Error-like lines in last ~1200 log lines: " + errorLines.size());
        // Prints the newest matches. With 45 error-like lines, from is 15, so entries 15 to 44 (30
        // lines) are shown; with 10, all are shown.
        int show = Math.min(MAX_LOG_HITS, errorLines.size());
        int from = Math.max(0, errorLines.size() - show);
        for (int i = from; i < errorLines.size(); i++) {
            lines.add("  " + errorLines.get(i));
        }
        if (!modMentions.isEmpty()) {
            lines.add("");
            lines.add("Mods referenced near errors (heuristic):");
            // Sorted by mention count from high to low, top 12. The order among ids with equal
            // counts comes from HashMap iteration and is not fixed.
            modMentions.entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .limit(12)
                    .forEach(entry -> lines.add("  " + entry.getKey() + " (" + entry.getValue() + " mentions)"));
        }
        List<LogAnalyzer.Suggestion> suggestions = LogAnalyzer.analyze(logLines.subList(start, logLines.size()));
        if (!suggestions.isEmpty()) {
            lines.add("");
            lines.add("Log analysis:");
            for (LogAnalyzer.Suggestion s : suggestions) {
                lines.add("  [" + s.severity().toUpperCase(Locale.ROOT) + "] " + s.title());
                lines.add("    " + s.detail());
            }
        }
    }

    /**
     * Lists at most the first six artifacts, in the order listArtifacts returns them, then adds
     * the pending crash analysis if it has anything beyond the plain info level.
     */
    private static void appendCrashSignals(List<String> lines) {
        lines.add("=== Crash artifacts ===");
        List<CrashReportCatalog.CrashArtifact> artifacts = CrashReportCatalog.listArtifacts();
        if (artifacts.isEmpty()) {
            lines.add("(no crash reports or logs indexed)");
            return;
        }
        int show = Math.min(6, artifacts.size());
        for (int i = 0; i < show; i++) {
            CrashReportCatalog.CrashArtifact a = artifacts.get(i);
            lines.add("  " + a.name() + " | " + a.kind() + " | " + LogCatalog.formatTime(a.modifiedMs())
                    + " | " + a.filePath().toAbsolutePath());
        }
        CrashAnalyzer.CrashAnalysis analysis = CrashAnalyzer.analyzePending();
        // Shown when there are suspects or when severity is anything other than "info". An info
        // result with no suspects is left out, even if it has conflicts.
        if (!analysis.suspectedMods().isEmpty() || !"info".equals(analysis.severity())) {
            lines.add("");
            lines.add("Crash analysis: " + analysis.summary() + " [" + analysis.severity() + "]");
            lines.add("  " + analysis.detailSubtitle());
            for (CrashAnalyzer.SuspectedMod mod : analysis.suspectedMods().stream().limit(8).toList()) {
                lines.add("  Suspect: " + mod.modId() + " — " + mod.reason());
            }
            for (CrashAnalyzer.ModConflict c : analysis.conflicts().stream().limit(5).toList()) {
                lines.add("  Conflict: " + c.modA() + " ↔ " + c.modB() + " — " + c.reason());
            }
        }
    }

    /**
     * The not-loaded list has no cap, while the disabled list stops at 12. With 15 disabled jars,
     * 12 are named and the line "… +3 more" follows.
     */
    private static void appendModBreakdown(List<String> lines, List<ModEntry> mods, Map<String, List<ModIssue>> issues) {
        lines.add("=== Mod status breakdown ===");
        List<ModEntry> notLoaded = mods.stream()
                .filter(entry -> entry.jarOnDisk() && entry.enabled() && !entry.loadedInGame())
                .toList();
        if (!notLoaded.isEmpty()) {
            lines.add("Enabled jars NOT loaded (" + notLoaded.size() + "):");
            for (ModEntry m : notLoaded) {
                lines.add("  " + m.metadata().id() + " — " + m.fileName() + " (" + m.formattedSize() + ")");
            }
        }
        List<ModEntry> disabled = mods.stream().filter(entry -> entry.jarOnDisk() && !entry.enabled()).toList();
        if (!disabled.isEmpty()) {
            lines.add("Disabled (" + disabled.size() + "):");
            int cap = Math.min(12, disabled.size());
            for (int i = 0; i < cap; i++) {
                ModEntry m = disabled.get(i);
                lines.add("  " + m.metadata().id() + " — " + m.fileName());
            }
            if (disabled.size() > cap) {
                lines.add("  … +" + (disabled.size() - cap) + " more");
            }
        }
        // Groups jars on disk by their non-blank environment tag; entries with a null or blank tag
        // are left out. groupingBy builds a HashMap, so the tag lines come in no fixed order.
        Map<String, List<ModEntry>> envGroups = mods.stream()
                .filter(ModEntry::jarOnDisk)
                .filter(entry -> entry.metadata().environment() != null && !entry.metadata().environment().isBlank())
                .collect(Collectors.groupingBy(entry -> entry.metadata().environment()));
        if (!envGroups.isEmpty()) {
            lines.add("Environment tags (fabric.mod.json):");
            envGroups.forEach((env, list) -> lines.add("  " + env + ": " + list.size() + " mod(s)"));
        }
    }

    /**
     * Goes through every issue list in the map three times, once per issue type, so an issue filed
     * under any key shows up here even if that key is not in the catalog. The order within each
     * group follows the map's iteration order.
     */
    private static void appendDependencyDeepDive(List<String> lines, List<ModEntry> mods, Map<String, List<ModIssue>> issues) {
        lines.add("=== Dependency deep dive ===");
        List<ModIssue> missing = issues.values().stream()
                .flatMap(List::stream)
                .filter(issue -> issue.type() == ModIssue.Type.MISSING_DEPENDENCY)
                .toList();
        if (!missing.isEmpty()) {
            lines.add("Missing required dependencies (" + missing.size() + "):");
            for (ModIssue i : missing) {
                lines.add("  " + i.modId() + ": " + i.message());
            }
        }
        List<ModIssue> versionBad = issues.values().stream()
                .flatMap(List::stream)
                .filter(issue -> issue.type() == ModIssue.Type.VERSION_MISMATCH)
                .toList();
        if (!versionBad.isEmpty()) {
            lines.add("Version mismatches (" + versionBad.size() + "):");
            for (ModIssue i : versionBad) {
                lines.add("  " + i.modId() + ": " + i.message());
            }
        }
        List<ModIssue> conflicts = issues.values().stream()
                .flatMap(List::stream)
                .filter(issue -> issue.type() == ModIssue.Type.BREAKS_CONFLICT)
                .toList();
        if (!conflicts.isEmpty()) {
            lines.add("Breaks / conflicts (" + conflicts.size() + "):");
            for (ModIssue i : conflicts) {
                lines.add("  " + i.modId() + ": " + i.message());
            }
        }
        appendOptionalDependencies(lines, mods);
        appendDependentsMap(lines, mods);
    }

    /**
     * Checks only enabled jars on disk, and only their suggests and recommends entries. A
     * dependency is reported when the runtime hasn't loaded that id and ModDiagnostics does not
     * treat it as built in.
     */
    private static void appendOptionalDependencies(List<String> lines, List<ModEntry> mods) {
        Set<String> loaded = new HashSet<>();
        loaded.addAll(RuntimeBridge.get().loadedModIds());
        List<String> optionalMissing = new ArrayList<>();
        for (ModEntry mod : mods) {
            if (!mod.jarOnDisk() || !mod.enabled()) {
                continue;
            }
            for (DependencyEntry dep : mod.metadata().dependencies()) {
                if (dep.kind() != DependencyEntry.Kind.SUGGESTS
                        && dep.kind() != DependencyEntry.Kind.RECOMMENDS) {
                    continue;
                }
                if (!loaded.contains(dep.modId()) && !ModDiagnostics.isBuiltin(dep.modId())) {
                    // Builds a line such as "modA recommends modB >=2.0". The version part is left
                    // off when the spec is blank.
                    optionalMissing.add(mod.metadata().id() + " "
                            + dep.kind().name().toLowerCase(Locale.ROOT)
                            + " " + dep.modId()
                            + (dep.versionSpec().isBlank() ? "" : " " + dep.versionSpec()));
                }
            }
        }
        if (!optionalMissing.isEmpty()) {
            lines.add("Optional deps not installed (" + optionalMissing.size() + ", may limit features):");
            // At most 15 entries are printed; with 20, five go into the "… +5 more" line.
            int cap = Math.min(15, optionalMissing.size());
            for (int i = 0; i < cap; i++) {
                lines.add("  " + optionalMissing.get(i));
            }
            if (optionalMissing.size() > cap) {
                lines.add("  … +" + (optionalMissing.size() - cap) + " more");
            }
        }
    }

    /**
     * Builds a reverse index from each required id to the catalog mods that declare a depends
     * entry on it. Disabled and unloaded mods count as dependents too. LinkedHashSet drops repeats
     * and keeps declaration order for the sample names.
     */
    private static void appendDependentsMap(List<String> lines, List<ModEntry> mods) {
        Map<String, Set<String>> dependents = new HashMap<>();
        for (ModEntry mod : mods) {
            for (DependencyEntry dep : mod.metadata().dependencies()) {
                if (dep.kind() == DependencyEntry.Kind.DEPENDS) {
                    dependents.computeIfAbsent(dep.modId(), k -> new LinkedHashSet<>())
                            .add(mod.metadata().id());
                }
            }
        }
        // A hub must be loaded at runtime and have at least three dependents; the eight with the
        // most are kept. The sort can call get without a null check because the filter above
        // already dropped ids with no entry.
        List<ModEntry> hubs = mods.stream()
                .filter(ModEntry::loadedInGame)
                .filter(m -> {
                    Set<String> deps = dependents.get(m.metadata().id());
                    return deps != null && deps.size() >= 3;
                })
                .sorted(Comparator.<ModEntry>comparingInt(m -> dependents.get(m.metadata().id()).size()).reversed())
                .limit(8)
                .toList();
        if (!hubs.isEmpty()) {
            lines.add("Heavily depended-on mods (load order critical):");
            for (ModEntry hub : hubs) {
                Set<String> deps = dependents.get(hub.metadata().id());
                // Names the first five dependents in insertion order; a trailing ellipsis means
                // there are more than five.
                String sample = deps.stream().limit(5).collect(Collectors.joining(", "));
                lines.add("  " + hub.metadata().id() + " ← " + deps.size() + " mod(s): " + sample
                        + (deps.size() > 5 ? "…" : ""));
            }
        }
    }

    private static void appendJarIntegrity(List<String> lines, List<ModEntry> mods) {
        lines.add("=== Jar integrity scan ===");
        // Groups jars on disk by metadata id. LinkedHashMap keeps the catalog order, so duplicate
        // groups print in the order their first jar appears.
        Map<String, List<ModEntry>> byId = new LinkedHashMap<>();
        for (ModEntry mod : mods) {
            if (!mod.jarOnDisk()) {
                continue;
            }
            byId.computeIfAbsent(mod.metadata().id(), k -> new ArrayList<>()).add(mod);
        }
        // Set by duplicate, bad-id and small-jar findings, and decides whether the all-clear line
        // is printed.
        boolean any = false;
        for (Map.Entry<String, List<ModEntry>> e : byId.entrySet()) {
            if (e.getValue().size() > 1) {
                any = true;
                lines.add("Duplicate mod id \"" + e.getKey() + "\":");
                for (ModEntry m : e.getValue()) {
                    lines.add("  " + m.fileName() + " (" + m.formattedSize() + ")");
                }
            }
        }
        for (ModEntry mod : mods) {
            if (!mod.jarOnDisk()) {
                continue;
            }
            String id = mod.metadata().id();
            // An id that ends in .jar or contains .zip is reported as a failed parse.
            if (id.endsWith(".jar") || id.contains(".zip")) {
                any = true;
                lines.add("Invalid metadata id (parse failed?): " + mod.fileName());
            }
            // Flags jars between 1 and 2047 bytes; a size of 0 is skipped.
            if (mod.jarSizeBytes() > 0 && mod.jarSizeBytes() < 2048) {
                any = true;
                lines.add("Suspiciously small jar: " + mod.fileName() + " (" + mod.formattedSize() + ")");
            }
            // Applies only to enabled mods with more than eight mixin files. This note does not
            // set any, so it can appear next to the all-clear line.
            if (mod.enabled() && mod.metadata().mixins() != null && mod.metadata().mixins().size() > 8) {
                lines.add("Heavy mixin config (" + mod.metadata().mixins().size() + " files): " + id);
            }
        }
        if (!any) {
            lines.add("No duplicate ids or corrupt jars detected.");
        }
    }

    /**
     * Goes through the catalog and looks up each mod's issues by id. Issues filed under an id that
     * no catalog entry has are not shown here. If two entries share an id, both print the same
     * list.
     */
    private static void appendPerModIssues(List<String> lines, List<ModEntry> mods, Map<String, List<ModIssue>> issues) {
        lines.add("=== Per-mod issues ===");
        int modsWithIssues = 0;
        for (ModEntry mod : mods) {
            List<ModIssue> list = issues.get(mod.metadata().id());
            if (list == null || list.isEmpty()) {
                continue;
            }
            modsWithIssues++;
            lines.add(mod.metadata().id() + " [" + mod.statusLabel() + "] " + mod.fileName() + ":");
            for (ModIssue i : list) {
                lines.add("  " + i.severity() + " " + i.type() + " — " + i.message());
            }
        }
        if (modsWithIssues == 0) {
            lines.add("No per-mod issues in catalog scan.");
        }
    }

    private static void appendRecommendations(List<String> lines, List<ModEntry> mods, Map<String, List<ModIssue>> issues) {
        lines.add("=== Recommendations ===");
        List<String> recs = new ArrayList<>();
        // Recommendations are added in a fixed order of priority, with errors first, so the
        // numbering puts the most urgent step at 1.
        if (ModDiagnostics.countErrors(issues) > 0) {
            recs.add("Fix ERROR issues first — open Mods tab, filter “Has issues”, then update or remove offending jars.");
        }
        // Same filter as the summary's not-loaded count, so the number here matches it.
        int notLoaded = (int) mods.stream()
                .filter(m -> m.jarOnDisk() && m.enabled() && !m.loadedInGame())
                .count();
        if (notLoaded > 0) {
            recs.add(notLoaded + " enabled mod(s) did not load — check latest.log (Tools → View logs) then use Save & Quit.");
        }
        // Added when no saved command exists or the saved one fails isValid, the same test the
        // launch section uses.
        if (LaunchCommandCapture.loadFullCommand().filter(LaunchCommandCapture::isValid).isEmpty()) {
            recs.add("Launch once from CurseForge so Echo Reload can save a valid launch command for Auto relaunch.");
        }
        if (CrashSessionTracker.hasPendingCrash() || CrashSessionTracker.hadUncleanShutdown()) {
            recs.add("Recent crash or unclean exit — run Tools → Crash analysis and inspect crash-reports/.");
        }
        List<ModIssue> missing = issues.values().stream()
                .flatMap(List::stream)
                .filter(issue -> issue.type() == ModIssue.Type.MISSING_DEPENDENCY)
                .toList();
        if (!missing.isEmpty()) {
            recs.add("Install missing dependencies listed above (Modrinth/CurseForge versions for MC 1.21.4).");
        }
        Path log = CrashReportCatalog.latestLog();
        if (java.nio.file.Files.isRegularFile(log)) {
            try {
                // The threshold is 50 MiB, 52,428,800 bytes. If the size can't be read, the check
                // is skipped quietly.
                if (java.nio.file.Files.size(log) > 50 * 1024 * 1024) {
                    recs.add("latest.log is very large — archive or delete old logs to speed up scanning.");
                }
            } catch (IOException ignored) {
            }
        }
        // The healthy note appears only when none of the checks above added anything, so the list
        // is never empty.
        if (recs.isEmpty()) {
            recs.add("Instance looks healthy. Use View logs if you hit new errors after changing mods.");
        }
        // At most six items can be added above, so the cap of 14 does not cut any of them now.
        int cap = Math.min(MAX_RECOMMENDATIONS, recs.size());
        for (int i = 0; i < cap; i++) {
            lines.add((i + 1) + ". " + recs.get(i));
        }
    }

    /**
     * Values under 1 MiB are shown in whole KB, rounded down; 1,536 bytes gives "1 KB". Anything
     * larger is shown in GB with one decimal, so 524,288,000 bytes gives "0.5 GB".
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024 * 1024) {
            return (bytes / 1024) + " KB";
        }
        return String.format(Locale.ROOT, "%.1f GB", bytes / (1024.0 * 1024 * 1024));
    }
}
