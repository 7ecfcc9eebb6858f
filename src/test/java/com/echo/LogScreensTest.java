/*
 * This test drives one game session through the log list, the log viewer and the issues screen
 * over a logs folder with set contents. The folder holds a gzipped four-line log, a 3000-byte text
 * file, the game's own latest.log, and a new.log written partway through. Commands go out in
 * batches: the test waits for the export file so that the later clicks land on Tools. It then
 * waits again so that new.log appears only after screen 6. The checks cover each sort order,
 * Refresh, unpacking of the archive, the level filters, the search, and the search still applied
 * after coming back from the issues screen.
 */
package com.echo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tools, View Logs: the list, the viewer and the found issues. */
class LogScreensTest {
    @TempDir
    Path gameDir;

    @Test
    void logListViewerAndFoundIssues() throws Exception {
        GameRun.cleanSession(gameDir);
        Path logs = Files.createDirectories(gameDir.resolve("logs"));
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(logs.resolve("old-1.log.gz")))) {
            out.write("[INFO] start\n[WARN] low disk\n[ERROR] Mixin apply failed for foo\nplain line\n".getBytes());
        }
        // Of the two files whose times are set, old-1.log.gz gets the older time
        // (1_000_000_000_000 against 1_100_000_000_000 ms), so Oldest lists it first.
        Files.setLastModifiedTime(logs.resolve("old-1.log.gz"), FileTime.fromMillis(1_000_000_000_000L));
        // At 3000 bytes this file is the largest, which puts it first under Largest.
        Files.writeString(logs.resolve("big.txt"), "x".repeat(3000));
        Files.setLastModifiedTime(logs.resolve("big.txt"), FileTime.fromMillis(1_100_000_000_000L));
        // Export JSON writes a file: once it is there, the game is in Tools.
        GameRun game = GameRun.start(gameDir).send("click 200 218", "click 337 54", "click 50 170");
        // This waits up to 600 × 100 ms = 60 s. On timeout it goes on without a failure, and the
        // screen checks below catch the problem.
        for (int i = 0; i < 600 && !Files.exists(gameDir.resolve("echo-reload/echo-reload-modpack.json")); i++) {
            Thread.sleep(100);
        }
        game.send("click 34 147", "click 100 60", "click 200 60"); // 4: View Logs, 5: Oldest, 6: Largest
        // The pause lets the previous clicks be handled and printed before new.log exists, so
        // screen 6 lacks it and only Refresh (screen 7) adds it.
        Thread.sleep(1000);
        Files.writeString(logs.resolve("new.log"), "fresh\n");
        GameRun run = game.send("click 370 60", // 7: Refresh
                "click 100 60", "click 100 90", // 9: Oldest, then the first file
                "click 350 80", "click 200 80", "click 60 80", // 10: Warnings, 11: Errors, 12: All
                "click 200 55", "type plain", // 14: search
                "click 410 220", "click 30 220", "quit").finish(); // 15: found issues, 16: back
        inOrder(run.screen(4), " latest.log\n", " big.txt\n", " old-1.log\n");
        inOrder(run.screen(5), " old-1.log\n", " big.txt\n", " latest.log\n");
        inOrder(run.screen(6), " big.txt\n", " latest.log\n", " old-1.log\n");
        assertFalse(run.screen(6).contains(" new.log\n"), run.screen(6));
        assertTrue(run.screen(7).contains(" 4 log files\n"), run.screen(7));
        // The list is still sorted by Largest, and new.log is only 6 bytes, so it comes last.
        inOrder(run.screen(7), " big.txt\n", " latest.log\n", " old-1.log\n", " new.log\n");
        String viewer = run.screen(9);
        assertTrue(viewer.contains("screen: LogViewerScreen \"Log: old-1.log.gz\""), viewer);
        // The row drops the .gz from the name, while the title keeps it; "4 lines" counts the four
        // lines that were written.
        assertTrue(viewer.contains(" old-1.log (archived) | 4 lines\n"), viewer);
        inOrder(viewer, " [INFO] start\n", " [WARN] low disk\n", " plain line\n");
        // Opening the archive unpacks it into logs/.echo-extracted under its name without .gz.
        assertTrue(Files.exists(logs.resolve(".echo-extracted/old-1.log")));
        onlyLine(run.screen(10), "[WARN] low disk");
        onlyLine(run.screen(11), "[ERROR] Mixin apply failed for foo");
        assertTrue(run.screen(12).contains(" [INFO] start\n"), run.screen(12));
        onlyLine(run.screen(14), "plain line");
        String issues = run.screen(15);
        assertTrue(issues.contains("screen: LogIssuesScreen"), issues);
        assertTrue(issues.contains(" [ERROR] MIXIN: Mixin failure in log\n"), issues);
        // The rebuilt viewer's box shows the search still in force.
        assertTrue(run.screen(16).contains(" 12,52 plain\n"), run.screen(16));
        onlyLine(run.screen(16), "plain line");
    }

    /**
     * Each text must first appear at a later index than the one before it. indexOf returns -1 for
     * a missing text, which fails because at starts at -1. Only the first occurrence of a text
     * counts.
     */
    private static void inOrder(String screen, String... texts) {
        int at = -1;
        for (String text : texts) {
            int next = screen.indexOf(text);
            assertTrue(next > at, text + " out of order in\n" + screen);
            at = next;
        }
    }

    /** The log body (x 16, from y 106) holds this one line. */
    private static void onlyLine(String screen, String line) {
        // A second body line would be drawn at y 115, so if nothing is drawn there, the one line
        // is the whole body.
        assertTrue(screen.contains(" 16,106 " + line + "\n"), screen);
        assertFalse(screen.contains(" 16,115 "), screen);
    }
}
