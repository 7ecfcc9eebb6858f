/*
 * Checks how CrashReportCatalog finds, orders and merges crash reports and logs under the game
 * directory. Each file gets a fixed modification time, so ordering by recency gives the same
 * result on every run.
 */
package com.echo.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.echo.GameRun;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CrashReportCatalogTest {
    @TempDir
    Path dir;

    /**
     * Writes the file's own relative name plus a newline as its content, creates any missing
     * parent folders, and stamps the given modification time.
     */
    private Path file(String name, long modifiedMs) throws IOException {
        Path path = dir.resolve(name);
        Files.createDirectories(path.getParent());
        Files.writeString(path, name + "\n");
        Files.setLastModifiedTime(path, FileTime.fromMillis(modifiedMs));
        return path;
    }

    @Test
    void newestCrashReportLeadsThenLatestThenBackgroundLog() throws IOException {
        GameRun.runtime(dir);
        Path older = file("crash-reports/a.txt", 1_000_000);
        // The upper-case .TXT extension still counts. The .json file and the report inside the sub
        // folder are not listed.
        Path newer = file("crash-reports/b.TXT", 3_000_000);
        file("crash-reports/c.json", 4_000_000);
        file("crash-reports/sub/d.txt", 5_000_000);
        Path latest = file("logs/latest.log", 2_000_000);
        Path background = file("echo-background.log", 500_000);
        // Order is the newest crash report, then latest.log, then the remaining reports, with the
        // background log last.
        assertEquals(List.of(newer, latest, older, background),
                CrashReportCatalog.listArtifacts().stream().map(CrashReportCatalog.CrashArtifact::filePath).toList());
        // Analysis takes only the newest report, latest.log and the background log, and drops the
        // older report.
        assertEquals(List.of(newer, latest, background), CrashReportCatalog.sourcesForAnalysis());
        // A missing file is skipped without failing. Each present source yields a "--- name ---"
        // header, its lines, and a blank line.
        assertEquals(List.of("--- latest.log ---", "logs/latest.log", ""),
                CrashReportCatalog.mergeSources(List.of(dir.resolve("gone.txt"), latest), 10));
        // With no sources, the result is a single placeholder line.
        assertEquals(List.of("(no log or crash report files found)"), CrashReportCatalog.mergeSources(List.of(), 10));
    }
}
