/*
 * These tests check that a reload from the hub brings the hub back on the next game, by reading
 * the first screen the next game prints. The first test has restart off, so the reload stops the
 * game and leaves a return-to-hub.json that the next start uses once and then deletes. The second
 * has allowExternalRestart on and a hand-written last-command.json, so each Ctrl+R starts a new
 * game whose output follows in the same stream. Screen numbers therefore count commands across all
 * the relaunched games.
 */
package com.echo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reload in the hub, and the hub reopened on the next start. */
class HubReloadTest {
    @TempDir
    Path gameDir;

    @Test
    void reloadWithRestartOffStopsAndNextStartReopensHub() throws Exception {
        GameRun.cleanSession(gameDir);
        GameRun run = GameRun.play(gameDir, "click 200 218", "click 195 54", "click 380 220", "tick");
        // The last dump is the reload click itself with nothing printed after it, so the game
        // stopped on that click and never read the fourth command, "tick".
        assertEquals("> click 380 220\n", run.last());
        Path state = gameDir.resolve("echo-reload/return-to-hub.json");
        assertTrue(Files.readString(state).contains("\"CONFIG\""));
        // The next start opens the hub on its Config tab (Save and Revert), once.
        String start = GameRun.play(gameDir, "quit").screen(0);
        assertTrue(start.startsWith("screen: ModHubScreen"), start);
        assertTrue(start.contains(" Save\n") && start.contains(" Revert\n"), start);
        // The start consumes the state file, so only one start reopens the hub.
        assertFalse(Files.exists(state));
    }

    @Test
    void ctrlRWithRestartOnRelaunchesSavedCommandOnSameTab() throws Exception {
        GameRun.cleanSession(gameDir);
        GameRun.settings(gameDir, "{\"allowExternalRestart\":true}");
        Files.createDirectories(gameDir.resolve("echo-reload"));
        // The marker argument -Decho.test=saved is only in this saved command, not in the one
        // GameRun starts, so it can only show up in a relaunched game.
        Files.writeString(gameDir.resolve("echo-reload/last-command.json"), new Gson().toJson(Map.of(
                "java", Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "args", List.of("-Decho.test=saved", "-cp", System.getProperty("java.class.path"),
                        "cpw.mods.bootstraplauncher.BootstrapLauncher", "--gameDir", gameDir.toString()))));
        // Each relaunched game reopens the hub as it was: Config with the all-mods list, then Mods,
        // then Tools, where Environment lists its JVM arguments.
        GameRun run = GameRun.play(gameDir, "click 200 218", "click 310 80", "click 380 80", "click 195 54",
                "key ctrl r", "click 62 54", "key ctrl r", "click 337 54", "key ctrl r",
                "click 124 125", "scroll 300 150 -10", "quit");
        // Screen 5 is the output after the first Ctrl+R: the relaunched game is back on the Config
        // tab, showing the allowExternalRestart row.
        assertTrue(run.screen(5).contains("  110,107 allowExternalRestart\n")
                && run.screen(5).contains(" Hub restored after restart\n"), run.screen(5));
        assertTrue(run.screen(6).contains("  295,76 All Mods\n"), run.screen(6));
        assertTrue(run.screen(7).contains("  295,76 All Mods\n") && run.screen(7).contains("  150,104 Echo Reload\n"),
                run.screen(7));
        // The dump starts with the hub right after the echoed Ctrl+R, so the third relaunched game
        // printed no title screen before it.
        assertTrue(run.screen(9).startsWith("> key ctrl r\nscreen: ModHubScreen"), run.screen(9));
        // Screen 11 is the Tools tab's Environment list after the scroll, and it holds the saved
        // marker argument.
        assertTrue(run.screen(11).contains("   -Decho.test=saved\n"), run.screen(11));
    }
}
