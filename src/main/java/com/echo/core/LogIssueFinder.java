/*
 * Builds the list of findings for a game log from three sources, in a fixed order: diagnostics for
 * the installed mods, regex and keyword matches on each log line, and suggestions from
 * LogAnalyzer. Every helper shares one set of string keys and skips any finding whose key is
 * already in it, so repeats collapse into one entry. The installed mod ids decide which mods a
 * line is credited to and which word pairs count as a conflict. When nothing is found, the method
 * returns one informational entry instead of an empty list.
 */
package com.echo.core;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detects likely mod conflicts, mixin failures, and suspicious log patterns
 * from a game log and the installed mod set.
 */
public final class LogIssueFinder {

    /**
     * Mod diagnostic types map onto DEPENDENCY, CONFLICT, NOT_LOADED, DUPLICATE, LOG_ERROR or
     * SUGGESTION. Log scanning uses CONFLICT, MIXIN, CLASS_CLASH, DUPLICATE and LOG_ERROR, and
     * LogAnalyzer output uses SUGGESTION.
     */
    public enum Category {
        CONFLICT,
        MIXIN,
        DEPENDENCY,
        DUPLICATE,
        CLASS_CLASH,
        NOT_LOADED,
        LOG_ERROR,
        SUGGESTION
    }

    /**
     * relatedMods holds a single mod id, a comma-joined list of ids, or an empty string when the
     * finding is not tied to a mod.
     */
    public record FoundIssue(
        ModIssue.Severity severity,
        Category category,
        String title,
        String detail,
        String relatedMods
    ) {}

    private static final Pattern MIXIN_FAIL = Pattern.compile(
        "Mixin apply failed|Mixin transformation of .* failed|Critical injection failure",
        Pattern.CASE_INSENSITIVE);

    /**
     * Lines that match this pattern or MIXIN_FAIL go into one shared list, and a line that matches
     * both is added only once.
     */
    private static final Pattern MIXIN_CONFLICT = Pattern.compile(
        "conflict.*mixin|mixin.*conflict|overwriting.*@Inject|cancelled.*@Inject|refusing to apply mixin",
        Pattern.CASE_INSENSITIVE);

    private static final Pattern INCOMPATIBLE = Pattern.compile(
        "Incompatible mods? found|incompatible with|ModResolutionException|Mod .* requires",
        Pattern.CASE_INSENSITIVE);

    /**
     * Each match becomes its own finding straight away, unlike the mixin and incompatibility
     * patterns, whose lines are collected first and capped.
     */
    private static final Pattern CLASS_DUP = Pattern.compile(
        "class .* is already registered|duplicate.*class|ClassCastException.*mixin",
        Pattern.CASE_INSENSITIVE);

    /**
     * The pattern is case-sensitive, so only lowercase tokens of 2 to 64 characters are
     * candidates, and an installed id containing an uppercase letter is never found by it.
     */
    private static final Pattern MOD_ID_IN_LINE = Pattern.compile(
        "\\b([a-z][a-z0-9_-]{1,63})\\b");

    private LogIssueFinder() {}

    /**
     * The steps run in this order so that findings from mod diagnostics take their keys in the
     * shared set before the log-derived findings are checked.
     */
    public static List<FoundIssue> analyze(Path logPath, List<String> logLines) {
        List<FoundIssue> issues = new ArrayList<>();
        Set<String> seen = new HashSet<>();

        List<ModEntry> mods;
        Map<String, List<ModIssue>> modIssues;
        // If listing or diagnosing the mods throws an IOException, the mod set falls back to
        // empty. Then only log text and LogAnalyzer contribute, and no line is credited to a mod.
        try {
            mods = ModCatalog.listAllMods();
            modIssues = ModDiagnostics.analyze(mods);
        } catch (IOException e) {
            mods = List.of();
            modIssues = Map.of();
        }

        addModDiagnostics(issues, seen, modIssues);
        scanLogLines(issues, seen, logLines, mods);
        addLogAnalyzerSuggestions(issues, seen, logLines);

        if (issues.isEmpty()) {
            issues.add(new FoundIssue(
                ModIssue.Severity.INFO,
                Category.SUGGESTION,
                "No obvious issues",
                "No mod conflicts, mixin failures, or common error patterns were detected in this log.",
                ""
            ));
        }

        return issues;
    }

    private static void addModDiagnostics(List<FoundIssue> issues, Set<String> seen,
                                          Map<String, List<ModIssue>> modIssues) {
        for (var entry : modIssues.entrySet()) {
            for (ModIssue issue : entry.getValue()) {
                // INFO issues are dropped, except DISABLED and RUNTIME_ONLY, which are kept. Every
                // other severity passes.
                if (issue.severity() == ModIssue.Severity.INFO
                    && issue.type() != ModIssue.Type.DISABLED
                    && issue.type() != ModIssue.Type.RUNTIME_ONLY) {
                    continue;
                }
                // Types not listed here, including DISABLED and RUNTIME_ONLY, become SUGGESTION.
                Category cat = switch (issue.type()) {
                    case MISSING_DEPENDENCY, OPTIONAL_DEPENDENCY_MISSING, VERSION_MISMATCH -> Category.DEPENDENCY;
                    case BREAKS_CONFLICT -> Category.CONFLICT;
                    case NOT_LOADED, INVALID_JAR -> Category.NOT_LOADED;
                    case DUPLICATE_ID -> Category.DUPLICATE;
                    case LOG_SIGNAL -> Category.LOG_ERROR;
                    default -> Category.SUGGESTION;
                };
                // The same mod, type and message reported again, even under another map entry,
                // produces a single finding.
                String key = issue.modId() + "|" + issue.type() + "|" + issue.message();
                if (!seen.add(key)) continue;

                issues.add(new FoundIssue(
                    issue.severity(),
                    cat,
                    formatModIssueTitle(issue),
                    issue.message(),
                    issue.modId()
                ));
            }
        }
    }

    private static String formatModIssueTitle(ModIssue issue) {
        return switch (issue.type()) {
            case MISSING_DEPENDENCY -> "Missing dependency: " + issue.modId();
            case BREAKS_CONFLICT -> "Declared conflict: " + issue.modId();
            case DUPLICATE_ID -> "Duplicate mod id: " + issue.modId();
            case VERSION_MISMATCH -> "Version mismatch: " + issue.modId();
            case NOT_LOADED -> "Not loaded: " + issue.modId();
            // For example, an OPTIONAL_DEPENDENCY_MISSING issue on examplemod gets the title
            // "examplemod: optional dependency missing".
            default -> issue.modId() + ": " + issue.type().name().toLowerCase(Locale.ROOT).replace('_', ' ');
        };
    }

    /**
     * Makes one pass over the log. Per-line findings are added at once through addOnce, while
     * mixin and incompatibility lines are collected and error mentions are counted per mod. All of
     * these are turned into findings after the pass, and the pairwise check then runs last as a
     * second pass.
     */
    private static void scanLogLines(List<FoundIssue> issues, Set<String> seen,
                                     List<String> logLines, List<ModEntry> mods) {
        Set<String> modIds = new HashSet<>();
        for (ModEntry m : mods) modIds.add(m.metadata().id());

        Map<String, Integer> modErrorHits = new LinkedHashMap<>();
        List<String> mixinLines = new ArrayList<>();
        List<String> conflictLines = new ArrayList<>();

        for (String line : logLines) {
            // Keyword checks use this lowercased copy, but the mod-id count below tests the
            // original line, so that count is case-sensitive.
            String lower = line.toLowerCase(Locale.ROOT);

            if (MIXIN_FAIL.matcher(line).find() || MIXIN_CONFLICT.matcher(line).find()) {
                mixinLines.add(trimLine(line));
            }
            if (INCOMPATIBLE.matcher(line).find()) {
                conflictLines.add(trimLine(line));
            }
            // These checks are independent, so one line can produce several findings of different
            // categories.
            if (CLASS_DUP.matcher(line).find()) {
                addOnce(issues, seen, ModIssue.Severity.ERROR, Category.CLASS_CLASH,
                    "Class registration clash", trimLine(line), modsMentionedIn(line, modIds));
            }
            if (lower.contains("duplicate mod") || lower.contains("duplicate entry")) {
                addOnce(issues, seen, ModIssue.Severity.ERROR, Category.DUPLICATE,
                    "Duplicate mod detected in log", trimLine(line), modsMentionedIn(line, modIds));
            }
            if (lower.contains("access widener") && (lower.contains("conflict") || lower.contains("failed"))) {
                addOnce(issues, seen, ModIssue.Severity.WARNING, Category.CLASS_CLASH,
                    "Access widener conflict", trimLine(line), modsMentionedIn(line, modIds));
            }
            if (lower.contains("replace") && lower.contains("mixin") && lower.contains("same")) {
                addOnce(issues, seen, ModIssue.Severity.WARNING, Category.MIXIN,
                    "Mixins targeting the same method", trimLine(line), modsMentionedIn(line, modIds));
            }

            // The id test is a plain substring test, so a short id counts for any error line that
            // contains it inside a longer word. Each id adds at most 1 per line, however often it
            // appears.
            if (lower.contains("error") || lower.contains("exception") || lower.contains("failed")) {
                for (String id : modIds) {
                    if (line.contains(id)) {
                        modErrorHits.merge(id, 1, Integer::sum);
                    }
                }
            }
        }

        // Only the first five collected lines are considered. A line already in the set still uses
        // one of the five slots, so fewer than five findings can come out.
        for (int i = 0; i < Math.min(5, mixinLines.size()); i++) {
            String line = mixinLines.get(i);
            String key = "mixin|" + line;
            if (seen.add(key)) {
                issues.add(new FoundIssue(ModIssue.Severity.ERROR, Category.MIXIN,
                    "Mixin failure in log", line, modsMentionedIn(line, modIds)));
            }
        }
        for (int i = 0; i < Math.min(5, conflictLines.size()); i++) {
            String line = conflictLines.get(i);
            String key = "conflict|" + line;
            if (seen.add(key)) {
                issues.add(new FoundIssue(ModIssue.Severity.ERROR, Category.CONFLICT,
                    "Mod incompatibility in log", line, modsMentionedIn(line, modIds)));
            }
        }

        // A mod needs at least 3 matching lines. Because the map keeps insertion order, findings
        // come out in the order each mod was first hit.
        for (var hit : modErrorHits.entrySet()) {
            if (hit.getValue() >= 3) {
                String key = "loghit|" + hit.getKey();
                if (seen.add(key)) {
                    issues.add(new FoundIssue(
                        ModIssue.Severity.WARNING,
                        Category.LOG_ERROR,
                        "Frequent errors mentioning " + hit.getKey(),
                        hit.getValue() + " error/warning lines reference this mod — likely involved in a crash or conflict.",
                        hit.getKey()
                    ));
                }
            }
        }

        detectPairwiseConflicts(issues, seen, logLines, modIds);
    }

    private static void detectPairwiseConflicts(List<FoundIssue> issues, Set<String> seen,
                                                List<String> logLines, Set<String> modIds) {
        // For example, "alpha conflicts with beta" gives a = alpha and b = beta. Matches do not
        // overlap, so in "a and b and c" only the pair a, b is tested.
        Pattern pairPattern = Pattern.compile(
            "([a-z][a-z0-9_-]+)\\s+(?:and|↔|vs\\.?|conflicts with)\\s+([a-z][a-z0-9_-]+)",
            Pattern.CASE_INSENSITIVE);
        for (String line : logLines) {
            // Only lines mentioning a conflict or incompatibility are searched, which keeps
            // ordinary sentences joined by "and" out of the pair check.
            if (!line.toLowerCase(Locale.ROOT).contains("conflict")
                && !line.toLowerCase(Locale.ROOT).contains("incompatible")) {
                continue;
            }
            Matcher m = pairPattern.matcher(line);
            while (m.find()) {
                String a = m.group(1);
                String b = m.group(2);
                // Both captured words must equal installed ids exactly. The key keeps their order,
                // so "beta and alpha" becomes a separate finding from "alpha and beta".
                if (modIds.contains(a) && modIds.contains(b)) {
                    String key = "pair|" + a + "|" + b;
                    if (seen.add(key)) {
                        issues.add(new FoundIssue(ModIssue.Severity.ERROR, Category.CONFLICT,
                            a + " ↔ " + b, trimLine(line), a + ", " + b));
                    }
                }
            }
        }
    }

    private static void addLogAnalyzerSuggestions(List<FoundIssue> issues, Set<String> seen,
                                                  List<String> logLines) {
        for (LogAnalyzer.Suggestion s : LogAnalyzer.analyze(logLines)) {
            // LogAnalyzer severities are strings. "info" is skipped, and any value other than
            // "error" or "warn" maps to INFO.
            if ("info".equals(s.severity())) continue;
            // The key uses only the title, so two suggestions with the same title but different
            // details produce one finding.
            String key = "sug|" + s.title();
            if (!seen.add(key)) continue;
            ModIssue.Severity sev = switch (s.severity()) {
                case "error" -> ModIssue.Severity.ERROR;
                case "warn" -> ModIssue.Severity.WARNING;
                default -> ModIssue.Severity.INFO;
            };
            issues.add(new FoundIssue(sev, Category.SUGGESTION, s.title(), s.detail(), ""));
        }
    }

    private static void addOnce(List<FoundIssue> issues, Set<String> seen,
                                ModIssue.Severity severity, Category category,
                                String title, String detail, String mods) {
        // The detail is the trimmed line, so a repeated log line, or two lines that agree in their
        // first 217 characters past the length limit, give one finding per category and title.
        String key = category + "|" + title + "|" + detail;
        if (seen.add(key)) {
            issues.add(new FoundIssue(severity, category, title, detail, mods));
        }
    }

    /**
     * Ids are kept in the order they first appear in the line. A line naming five installed ids
     * returns the first four followed by ", …".
     */
    private static String modsMentionedIn(String line, Set<String> modIds) {
        List<String> found = new ArrayList<>();
        Matcher m = MOD_ID_IN_LINE.matcher(line);
        while (m.find()) {
            String id = m.group(1);
            if (modIds.contains(id) && !found.contains(id)) {
                found.add(id);
            }
        }
        if (found.size() > 4) {
            return String.join(", ", found.subList(0, 4)) + ", …";
        }
        return String.join(", ", found);
    }

    /**
     * The result is at most 220 characters. A 300-character line becomes its first 217 characters
     * plus "…".
     */
    private static String trimLine(String line) {
        // Whitespace is removed before the length test, so it does not count toward the
        // 220-character limit.
        String trimmed = line.trim();
        if (trimmed.length() <= 220) return trimmed;
        return trimmed.substring(0, 217) + "…";
    }
}
