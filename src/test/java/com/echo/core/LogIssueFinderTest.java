/*
 * Checks the issues LogIssueFinder.analyze returns for a log path and its lines. Each issue is
 * flattened to a "severity category title [related mods]" string, so order and content are
 * compared in one assertion. Log-based suggestions follow the detected issues.
 */
package com.echo.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.echo.GameRun;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogIssueFinderTest {
    @TempDir
    Path dir;

    private List<String> found(String... lines) {
        return LogIssueFinder.analyze(dir.resolve("latest.log"), List.of(lines)).stream()
                .map(i -> i.severity() + " " + i.category() + " " + i.title() + " [" + i.relatedMods() + "]").toList();
    }

    @Test
    void logScanFindsMixinPairsAndFrequentErrors() throws IOException {
        GameRun.runtime(dir, "alpha", "beta");
        String mixin = "[ERROR] Mixin apply failed for alpha";
        // The class clash names beta from "beta.Foo". The two identical mixin lines give one
        // issue. The two ERROR lines naming beta count as frequent errors. "conflicts with" pairs
        // alpha and beta. The mixin and exception suggestion titles come last.
        assertEquals(List.of(
                "ERROR CLASS_CLASH Class registration clash [beta]",
                "ERROR MIXIN Mixin failure in log [alpha]",
                "WARNING LOG_ERROR Frequent errors mentioning beta [beta]",
                "ERROR CONFLICT alpha ↔ beta [alpha, beta]",
                "ERROR SUGGESTION Mixin failure []",
                "WARNING SUGGESTION Java exception in log []"),
                found(mixin, mixin, "alpha conflicts with beta", "[ERROR] beta one", "[ERROR] beta two",
                        "duplicate class beta.Foo Exception"));
        // With nothing matched, only an INFO suggestion remains.
        assertEquals(List.of("INFO SUGGESTION No obvious issues []"), found("all good"));
    }
}
