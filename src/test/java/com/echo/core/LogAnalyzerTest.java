/*
 * Checks the titles LogAnalyzer.analyze suggests. They come in a fixed category order whatever the
 * order of the lines, once per category even when several lines match. "Warnings only" appears
 * only when nothing worse matched, and "No obvious problems" appears for an empty log.
 */
package com.echo.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class LogAnalyzerTest {
    private static List<String> titles(String... lines) {
        return LogAnalyzer.analyze(List.of(lines)).stream().map(LogAnalyzer.Suggestion::title).toList();
    }

    @Test
    void suggestionsInFixedOrderWithWarningsAndFallbackLast() {
        // Two mixin lines still give one "Mixin failure", and the out-of-memory title comes last
        // although its line came first.
        assertEquals(List.of("Mod load / compatibility issue", "Mixin failure", "Java exception in log", "Out of memory"),
                titles("java.lang.OutOfMemoryError", "NullPointerException", "Mixin apply failed",
                        "Incompatible mods found", "Mixin transformation of X failed"));
        // A Caused-by line outranks the warning, so "Warnings only" is not added.
        assertEquals(List.of("Java exception in log"), titles("[WARN] slow", "Caused by: x"));
        assertEquals(List.of("Warnings only"), titles("[WARN] slow"));
        assertEquals(List.of("No obvious problems"), titles());
    }
}
