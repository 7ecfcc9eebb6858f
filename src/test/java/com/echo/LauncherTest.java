/*
 * Starts the game with an empty game dir, checks that the title screen has an Echo Reload button
 * below Quit Game, that clicking it opens the hub with its Mods, Config and Tools tabs, and that
 * quitting exits with code 0.
 */
package com.echo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {
    @TempDir
    Path gameDir;

    @Test
    void titleButtonOpensHub() throws Exception {
        GameRun run = GameRun.play(gameDir, "click 200 218", "quit");
        // The mixin adds the button below the vanilla ones.
        assertTrue(run.screen(0).contains("186,138 Quit Game"), run.screen(0));
        assertTrue(run.screen(0).contains("180,214 Echo Reload"), run.screen(0));
        String hub = run.screen(1);
        assertTrue(hub.startsWith("> click 200 218\nscreen: ModHubScreen"), hub);
        assertTrue(hub.contains(" Mods\n") && hub.contains(" Config\n") && hub.contains(" Tools\n"), hub);
        assertEquals(0, run.exitCode());
    }
}
