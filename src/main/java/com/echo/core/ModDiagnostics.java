/*
 * Computes per-mod health findings, keyed by mod id, from a list of catalog entries using only
 * local state and the latest log. analyze first gathers the loaded ids from the runtime plus every
 * entry flagged as loaded. For each entry it then records state findings, missing dependencies and
 * breaks/conflicts against loaded mods, removes repeated findings, adds a duplicate-id error when
 * several on-disk jars share an id, and finally scans the tail of latest.log for ids named near
 * error words. The counting and severity helpers only read the map that analyze returns.
 */
package com.echo.core;

import com.echo.runtime.RuntimeBridge;
import com.echo.util.EchoCollections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Static conflict, dependency, and heuristic checks — no AI. */
public final class ModDiagnostics {

    private ModDiagnostics() {
    }

    public static Map<String, List<ModIssue>> analyze(List<ModEntry> entries) {
        // Runtime ids and entries flagged as loaded are merged, so the dependency checks below see
        // mods loaded from either source.
        Set<String> loadedIds = new HashSet<>(RuntimeBridge.get().loadedModIds());
        Map<String, ModEntry> byId = new HashMap<>();
        for (ModEntry e : entries) {
            byId.put(e.metadata().id(), e);
            if (e.loadedInGame()) {
                loadedIds.add(e.metadata().id());
            }
        }

        Map<String, List<String>> dependents = buildDependentsMap(entries);
        Map<String, List<ModIssue>> issues = new HashMap<>();
        for (ModEntry entry : entries) {
            String id = entry.metadata().id();
            // Entries sharing an id share one list; a finding both make is kept once below.
            List<ModIssue> list = issues.computeIfAbsent(id, k -> new ArrayList<>());

            if (entry.jarOnDisk() && isInvalidJarMetadata(entry)) {
                list.add(new ModIssue(ModIssue.Severity.ERROR, ModIssue.Type.INVALID_JAR, id,
                        "Could not read fabric.mod.json — jar may be corrupt or not a Fabric mod"));
            }
            if (entry.jarOnDisk() && !entry.enabled()) {
                list.add(new ModIssue(ModIssue.Severity.INFO, ModIssue.Type.DISABLED, id,
                        "Jar is in mods/disabled"));
            }
            // An enabled jar that is not loaded, for example one added since launch, is flagged
            // until the game restarts.
            if (entry.jarOnDisk() && entry.enabled() && !entry.loadedInGame()) {
                list.add(new ModIssue(ModIssue.Severity.WARNING, ModIssue.Type.NOT_LOADED, id,
                        "On disk but not loaded — check latest.log, dependencies, or use Save & Quit"));
            }
            if (!entry.jarOnDisk() && entry.loadedInGame()) {
                list.add(new ModIssue(ModIssue.Severity.INFO, ModIssue.Type.RUNTIME_ONLY, id,
                        "Loaded from classpath (not a mods/*.jar file)"));
            }

            // BREAKS and CONFLICTS are skipped here and handled by the next loop. Every other kind
            // counts as missing when its id is neither loaded nor builtin: DEPENDS yields an
            // ERROR, and any other kind yields a WARNING.
            for (DependencyEntry dep : entry.metadata().dependencies()) {
                if (dep.kind() == DependencyEntry.Kind.BREAKS || dep.kind() == DependencyEntry.Kind.CONFLICTS) {
                    continue;
                }
                if (!loadedIds.contains(dep.modId()) && !isBuiltin(dep.modId())) {
                    ModIssue.Severity sev = dep.kind() == DependencyEntry.Kind.DEPENDS
                            ? ModIssue.Severity.ERROR
                            : ModIssue.Severity.WARNING;
                    ModIssue.Type type = dep.kind() == DependencyEntry.Kind.DEPENDS
                            ? ModIssue.Type.MISSING_DEPENDENCY
                            : ModIssue.Type.OPTIONAL_DEPENDENCY_MISSING;
                    // The suffix names every mod with a DEPENDS on the missing id, including the
                    // current one. It is built even for optional kinds.
                    String requiredBy = formatRequiredBy(dependents.get(dep.modId()));
                    list.add(new ModIssue(sev, type, id,
                            "Missing " + dep.kind().name().toLowerCase(Locale.ROOT) + ": "
                                    + dep.modId() + " (" + dep.versionSpec() + ")" + requiredBy));
                }
            }

            for (DependencyEntry dep : entry.metadata().dependencies()) {
                // These relations only matter when the named mod is actually loaded. The version
                // spec is shown only when it is non-blank.
                if ((dep.kind() == DependencyEntry.Kind.BREAKS || dep.kind() == DependencyEntry.Kind.CONFLICTS)
                        && loadedIds.contains(dep.modId())) {
                    list.add(new ModIssue(ModIssue.Severity.ERROR, ModIssue.Type.BREAKS_CONFLICT, id,
                            dep.kind() + " with loaded mod: " + dep.modId()
                                    + (dep.versionSpec().isBlank() ? "" : " (" + dep.versionSpec() + ")")));
                }
            }
        }

        // Deduplication relies on record equality over all four fields and keeps first-seen order.
        // For example, two jars with id "foo" that both lack one required mod produce identical
        // issues, and only one is kept.
        issues.replaceAll((id, list) -> new ArrayList<>(new LinkedHashSet<>(list)));

        // Only on-disk jars are counted, so a classpath entry sharing an id does not raise a
        // duplicate. This step runs after deduplication, so "2 jars share this mod id" appears
        // once.
        Map<String, Integer> idCounts = new HashMap<>();
        for (ModEntry e : entries) {
            if (e.jarOnDisk()) {
                idCounts.merge(e.metadata().id(), 1, Integer::sum);
            }
        }
        for (var entry : idCounts.entrySet()) {
            if (entry.getValue() > 1) {
                issues.computeIfAbsent(entry.getKey(), k -> new ArrayList<>())
                        .add(new ModIssue(ModIssue.Severity.ERROR, ModIssue.Type.DUPLICATE_ID, entry.getKey(),
                                entry.getValue() + " jars share this mod id"));
            }
        }

        appendLogReferencedIssues(entries, issues, loadedIds);
        return issues;
    }

    private static Map<String, List<String>> buildDependentsMap(List<ModEntry> entries) {
        Map<String, List<String>> dependents = new HashMap<>();
        for (ModEntry entry : entries) {
            for (DependencyEntry dep : entry.metadata().dependencies()) {
                if (dep.kind() == DependencyEntry.Kind.DEPENDS) {
                    dependents.computeIfAbsent(dep.modId(), k -> new ArrayList<>())
                            .add(entry.metadata().id());
                }
            }
        }
        // Two jars of one id name it once.
        dependents.replaceAll((id, ids) -> ids.stream().distinct().toList());
        return dependents;
    }

    /**
     * A null list (no dependents recorded) and an empty list both give an empty suffix.
     */
    private static String formatRequiredBy(List<String> requiredBy) {
        if (requiredBy == null || requiredBy.isEmpty()) {
            return "";
        }
        // At most four names are shown. With six dependents a to f, the text reads "a, b, c, d,
        // …".
        int cap = Math.min(4, requiredBy.size());
        String joined = String.join(", ", requiredBy.subList(0, cap));
        if (requiredBy.size() > cap) {
            joined += ", …";
        }
        return " — needed because " + joined + " depend(s) on it";
    }

    private static void appendLogReferencedIssues(List<ModEntry> entries, Map<String, List<ModIssue>> issues,
            Set<String> loadedIds) {
        List<String> logLines = CrashReportCatalog.readLines(CrashReportCatalog.latestLog(), 2500);
        // A first line starting with "(file not found" is treated the same as having no log.
        if (logLines.isEmpty() || EchoCollections.first(logLines).startsWith("(file not found")) {
            return;
        }
        int start = Math.max(0, logLines.size() - 600);
        Map<String, Integer> hits = new HashMap<>();
        for (int i = start; i < logLines.size(); i++) {
            String line = logLines.get(i).toLowerCase(Locale.ROOT);
            if (line.contains("error") || line.contains("exception") || line.contains("failed")
                    || line.contains("incompatible")) {
                // issues holds one list per id of the entries.
                for (String id : issues.keySet()) {
                    // This is a plain substring test. Every entry id has a key, even one with no
                    // findings, so a short id can match unrelated words on the same line.
                    if (line.contains(id)) {
                        hits.merge(id, 1, Integer::sum);
                    }
                }
            }
        }
        for (var hit : hits.entrySet()) {
            // A mention needs at least two matching lines and a loaded mod before it becomes a
            // WARNING.
            if (hit.getValue() >= 2 && loadedIds.contains(hit.getKey())) {
                issues.computeIfAbsent(hit.getKey(), k -> new ArrayList<>())
                        .add(new ModIssue(ModIssue.Severity.WARNING, ModIssue.Type.LOG_SIGNAL, hit.getKey(),
                                "Mentioned " + hit.getValue() + " times in recent latest.log errors"));
            }
        }
    }

    /**
     * An id that looks like a file name or a path inside a jar is taken as a sign that the
     * metadata could not be read.
     */
    private static boolean isInvalidJarMetadata(ModEntry entry) {
        String id = entry.metadata().id();
        return id.endsWith(".jar") || id.endsWith(".zip") || id.contains(".jar!");
    }

    public static int countIssues(Map<String, List<ModIssue>> map) {
        // This counts every finding, INFO included.
        return map.values().stream().mapToInt(List::size).sum();
    }

    public static int countErrors(Map<String, List<ModIssue>> map) {
        return (int) map.values().stream()
                .flatMap(List::stream)
                .filter(i -> i.severity() == ModIssue.Severity.ERROR)
                .count();
    }

    public static int countWarnings(Map<String, List<ModIssue>> map) {
        return (int) map.values().stream()
                .flatMap(List::stream)
                .filter(i -> i.severity() == ModIssue.Severity.WARNING)
                .count();
    }

    public static boolean hasIssues(ModEntry mod, Map<String, List<ModIssue>> map) {
        List<ModIssue> list = map.get(mod.metadata().id());
        return list != null && !list.isEmpty();
    }

    /**
     * Returns null when the mod has no findings. An ERROR returns immediately. Otherwise the
     * result is WARNING if any finding is a warning, else INFO.
     */
    public static ModIssue.Severity worstSeverity(ModEntry mod, Map<String, List<ModIssue>> map) {
        List<ModIssue> list = map.get(mod.metadata().id());
        if (list == null || list.isEmpty()) {
            return null;
        }
        ModIssue.Severity worst = ModIssue.Severity.INFO;
        for (ModIssue i : list) {
            if (i.severity() == ModIssue.Severity.ERROR) {
                return ModIssue.Severity.ERROR;
            }
            if (i.severity() == ModIssue.Severity.WARNING) {
                worst = ModIssue.Severity.WARNING;
            }
        }
        return worst;
    }

    public static boolean isBuiltin(String id) {
        // Besides the five listed ids, any id starting with "fabric-", such as "fabric-api-base",
        // counts as builtin.
        return Set.of("minecraft", "java", "fabricloader", "fabric", "fabric-api").contains(id)
                || id.startsWith("fabric-");
    }
}
