package com.echo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The crash analysis screen and the ways a crash reaches it. */
class CrashScreensTest {
    @TempDir
    Path gameDir;

    @Test
    void crashShowsAnalysisWithItsControls() throws Exception {
        GameRun.cleanSession(gameDir);
        GameRun.jar(gameDir.resolve("mods/alpha.jar"), "META-INF/neoforge.mods.toml", WiringTest.ALPHA_TOML);
        GameRun.jar(gameDir.resolve("mods/beta.jar"), "META-INF/neoforge.mods.toml",
                WiringTest.ALPHA_TOML.replace("alpha", "beta").replace("Alpha", "Beta"));
        GameRun run = GameRun.play(gameDir, "crash Mod [alpha] conflicts with beta",
                "scroll 80 150 -5", // 2: the left panel scrolls down to the conflicts
                "scroll 80 150 -50", // 3: and stops at the end
                "click 200 78", "type description", "resize 427 240", // 5: log search, 6: kept over a rebuild
                "click 370 78", // 7: hide the log
                "click 260 220", "clipboard", // 9: copy log
                "click 370 220", // 10: the hub button
                "click 337 54", "click 121 147", "click 30 220", // 13: Crash Report, then Back
                "click 121 147", "click 100 220", // 15: Relaunch with restart off
                "tick");
        String crash = run.screen(1);
        assertTrue(crash.startsWith("> crash Mod [alpha] conflicts with beta\nscreen: CrashAnalysisScreen"), crash);
        assertTrue(crash.contains(" Fabric detected incompatible or conflicting mods.\n"), crash);
        assertTrue(crash.contains(" Alpha Mod (alpha)\n"), crash);
        assertTrue(run.screen(2).contains(" alpha conflicts with beta\n"), run.screen(2));
        // The last line, the source file, is at the panel's foot.
        assertTrue(run.screen(3).contains(" 16,191 crash-"), run.screen(3));
        // The log panel starts at x 159.
        for (int i = 5; i <= 6; i++) {
            assertTrue(run.screen(i).contains(" 155,76 description\n"), run.screen(i));
            assertTrue(run.screen(i).contains(" 159,104 Description: Mod [alpha]"), run.screen(i));
            assertFalse(run.screen(i).contains("Minecraft Crash Report"), run.screen(i));
        }
        assertTrue(run.screen(7).contains(" Show Log\n") && !run.screen(7).contains(" 159,"), run.screen(7));
        // The whole log is copied, whatever the search.
        assertTrue(run.screen(9).contains("clipboard: --- crash-"), run.screen(9));
        assertTrue(run.screen(9).contains("---- Minecraft Crash Report ----\n"), run.screen(9));
        assertTrue(run.screen(9).contains("--- latest.log ---\n"), run.screen(9));
        assertTrue(run.screen(10).contains("screen: ModHubScreen"), run.screen(10));
        assertTrue(run.screen(12).contains("screen: CrashAnalysisScreen"), run.screen(12));
        assertTrue(run.screen(13).contains("screen: ModHubScreen"), run.screen(13));
        assertFalse(Files.exists(gameDir.resolve("config/echo-reload/pending-crash.json")));
        // The game stops inside the click: no screen after it and no later command.
        assertEquals("> click 100 220\n", run.last());
        assertEquals(0, run.exitCode());
    }

    @Test
    void errorScreenButtonOpensAnalysis() throws Exception {
        GameRun.cleanSession(gameDir);
        GameRun run = GameRun.play(gameDir, "error Oops", "click 213 185", "resize 370 240", "quit");
        assertTrue(run.screen(1).contains(" Open Crash Analysis\n"), run.screen(1));
        String analysis = run.screen(2);
        assertTrue(analysis.startsWith("> click 213 185\nscreen: CrashAnalysisScreen"), analysis);
        assertTrue(analysis.contains(" Fatal error screen\n"), analysis);
        assertTrue(analysis.contains(" --- latest.log ---"), analysis);
        // Narrow: the log widgets start at the left pad, where the log panel is drawn.
        assertTrue(run.screen(3).contains(" 14,95 --- latest.log ---"), run.screen(3));
    }
}
