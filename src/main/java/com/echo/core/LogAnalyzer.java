/*
 * Turns log lines into advice in a single pass: each line can set four flags, for mod-load
 * failure, mixin failure, Java exception and out of memory. Suggestions are then added in that
 * fixed order. The warnings-only and no-problems entries are added only when none of the four
 * flags was set, so the result list always holds at least one suggestion.
 */
package com.echo.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Lightweight heuristic suggestions derived from log lines.
 */
public final class LogAnalyzer {
    /**
     * Severity is one of "error", "warn" or "info", as set in analyze.
     */
    public record Suggestion(String severity, String title, String detail) {}

    private static final Pattern ERROR = Pattern.compile("\\[ERROR\\]|ERROR|Exception|Crash|Failed", Pattern.CASE_INSENSITIVE);
    private static final Pattern WARN = Pattern.compile("\\[WARN\\]|WARN", Pattern.CASE_INSENSITIVE);
    private static final Pattern MIXIN = Pattern.compile("Mixin apply|Mixin transformation", Pattern.CASE_INSENSITIVE);
    /**
     * All patterns are case-insensitive, so "FAILED TO LOAD" also matches; ".*" matches only
     * within one line.
     */
    private static final Pattern MOD_FAIL = Pattern.compile("Mod .* was not found|Incompatible mods|failed to load", Pattern.CASE_INSENSITIVE);

    private LogAnalyzer() {}

    /**
     * Both the list and each line must be non-null, because every line is lower-cased.
     */
    public static List<Suggestion> analyze(List<String> lines) {
        List<Suggestion> out = new ArrayList<>();
        boolean sawMixin = false;
        boolean sawModFail = false;
        boolean sawException = false;
        boolean sawOutOfMemory = false;

        for (String line : lines) {
            String lower = line.toLowerCase(Locale.ROOT);
            if (MIXIN.matcher(line).find()) sawMixin = true;
            if (MOD_FAIL.matcher(line).find()) sawModFail = true;
            // This check is case-sensitive, unlike the patterns: "java.lang.NullPointerException"
            // sets the flag, but a lowercase "exception" does not.
            if (line.contains("Exception") || line.contains("Caused by:")) sawException = true;
            // The lower-cased copy lets "java.lang.OutOfMemoryError" match "outofmemoryerror".
            if (lower.contains("outofmemoryerror") || lower.contains("out of memory")) sawOutOfMemory = true;
        }

        if (sawModFail) {
            out.add(new Suggestion("error", "Mod load / compatibility issue",
                    "Check for missing dependencies or version conflicts in the Mods tab (filter: Has issues), then fix or remove the conflicting mod."));
        }
        if (sawMixin) {
            out.add(new Suggestion("error", "Mixin failure",
                    "A mod mixin failed. Check the stack trace above for the mod name. Try updating or removing that mod, or match Minecraft/Fabric versions."));
        }
        if (sawException) {
            out.add(new Suggestion("warn", "Java exception in log",
                    "Scroll to the first 'Caused by' or mod name in the stack trace. That mod or config file is the usual culprit."));
        }
        if (sawOutOfMemory) {
            out.add(new Suggestion("warn", "Out of memory",
                    "Allocate more RAM to the instance in your launcher, or remove large mods/resource packs."));
        }
        // This runs as a second pass, only when no flag fired. The pattern is case-insensitive, so
        // "warning" also counts.
        if (out.isEmpty() && lines.stream().anyMatch(WARN.asPredicate())) {
            out.add(new Suggestion("info", "Warnings only",
                    "No critical errors detected in this excerpt. Expand search or open a longer log file."));
        }
        // Guarantees the result is never empty.
        if (out.isEmpty()) {
            out.add(new Suggestion("info", "No obvious problems",
                    "No common error patterns found. Use search to look for a mod id, 'ERROR', or 'Exception'."));
        }
        return out;
    }

}
