/*
 * Checks the text of DiagnosticsReporter.buildFullReport as mods, issues and latest.log change
 * between calls. The report covers the health line, the log scan, duplicate and corrupt jars,
 * per-mod issues, and recommendations. The lines are joined with newlines and wrapped in a leading
 * and trailing newline, so each assertion can match whole lines with \n on both sides.
 */
package com.echo.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.echo.GameRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiagnosticsReporterTest {

    private static ModEntry jar(Path gameDir, String file, String id, long size) {
        return new ModEntry(gameDir.resolve("mods").resolve(file),
                new ModMetadata(id, id, "1", "", List.of(), "*", "", List.of(), List.of(), List.of()),
                true, true, true, size, List.of());
    }

    private static String report(List<ModEntry> mods, Map<String, List<ModIssue>> issues) {
        return "\n" + String.join("\n", DiagnosticsReporter.buildFullReport(mods, issues)) + "\n";
    }

    @Test
    void sectionsFollowIssuesJarsAndLog(@TempDir Path gameDir) throws Exception {
        GameRun.runtime(gameDir);
        ModIssue warning = new ModIssue(ModIssue.Severity.WARNING, ModIssue.Type.NOT_LOADED, "solo", "late");

        // One sound jar, a warning, no log yet.
        String calm = report(List.of(jar(gameDir, "solo.jar", "solo", 5000)), Map.of("solo", List.of(warning)));
        // One warning and no errors give WARNING health.
        assertTrue(calm.contains("\nHealth: WARNING — 1 warning(s)\n"), calm);
        // With no log present, the log section reports the path where it looked.
        assertTrue(calm.contains("\n(latest.log not found at " + gameDir.resolve("logs/latest.log") + ")\n"), calm);
        assertTrue(calm.contains("\nNo duplicate ids or corrupt jars detected.\n"), calm);
        // A mod's block gives id, status and jar name, then each issue indented as severity, type
        // and message.
        assertTrue(calm.contains("\nsolo [Active] solo.jar:\n  WARNING NOT_LOADED — late\n"), calm);
        assertFalse(calm.contains("Fix ERROR issues first"), calm);
        // A clean session whose log holds only INFO lines gets no crash analysis block.
        Files.createDirectories(gameDir.resolve("logs"));
        Files.writeString(gameDir.resolve("logs/latest.log"), "[INFO] fine\n");
        String quiet = report(List.of(jar(gameDir, "solo.jar", "solo", 5000)), Map.of());
        // Once the log exists, its section starts with "latest.log | ".
        assertTrue(quiet.contains("latest.log | "), quiet);
        assertFalse(quiet.contains("Crash analysis:"), quiet);

        // Two jars with one id, one of them tiny, an error beside the warning, and an error in the log.
        Files.writeString(gameDir.resolve("logs/latest.log"), "[INFO] fine\n[ERROR] Failed to load mod \"dup\"\n");
        ModIssue error = new ModIssue(ModIssue.Severity.ERROR, ModIssue.Type.MISSING_DEPENDENCY, "dup", "needs foo");
        String bad = report(List.of(jar(gameDir, "dup-a.jar", "dup", 100), jar(gameDir, "dup-b.jar", "dup", 5000)),
                Map.of("dup", List.of(error, warning)));
        // An error takes precedence over the warning, and only errors are counted.
        assertTrue(bad.contains("\nHealth: CRITICAL — 1 error(s)\n"), bad);
        // Only the ERROR line counts, and it is shown in full under the count.
        assertTrue(bad.contains("\nError-like lines in last ~1200 log lines: 1\n  [ERROR] Failed to load mod \"dup\"\n"), bad);
        // Named by the "mod" pattern and as a substring in one line: one mention.
        assertTrue(bad.contains("\n  dup (1 mentions)\n"), bad);
        // Errors of the missing-dependency type are listed again, by mod id.
        assertTrue(bad.contains("\nMissing required dependencies (1):\n  dup: needs foo\n"), bad);
        // Sizes are shown in B below one kilobyte and in KB with one decimal above it: 5000 / 1024
        // ≈ 4.88, shown as 4.9 KB. The 100-byte jar is also flagged as suspiciously small.
        assertTrue(bad.contains("\nDuplicate mod id \"dup\":\n  dup-a.jar (100 B)\n  dup-b.jar (4.9 KB)\n"
                + "Suspiciously small jar: dup-a.jar (100 B)\n"), bad);
        assertFalse(bad.contains("No duplicate ids"), bad);
        // Any ERROR makes fixing errors the first recommendation.
        assertTrue(bad.contains("\n=== Recommendations ===\n1. Fix ERROR issues first"), bad);
    }
}
