/*
 * These tests wire together start, shutdown and relaunch by running one or two games in a fresh
 * game dir. They then read either the files the mod writes or the first screen of the next start.
 * A crashed game makes the next start open crash analysis, and a clean quit makes it open the
 * title screen. With restart allowed, the start writes last-command.json and launch-profile.json,
 * and a relaunch can pick up the CDS archive. The configTab helper sets up a mod with two config
 * files for the Config tab's file arrows.
 */
package com.echo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The parts of the mod that its start, its shutdown and the relaunch wire together. */
class WiringTest {
    /**
     * ToolsTabTest reuses this text, and also makes a beta mod from it by replacing "alpha".
     */
    static final String ALPHA_TOML = """
            modLoader="javafml"
            loaderVersion="[4,)"
            license="MIT"
            [[mods]]
            modId="alpha"
            version="2.3.4"
            displayName="Alpha Mod"
            """;

    @TempDir
    Path gameDir;

    @Test
    void startAfterCrashShowsCrashAnalysis() throws Exception {
        GameRun.cleanSession(gameDir);
        // The crash command ends this first game without a clean shutdown. The second game's first
        // screen must then be crash analysis showing the message.
        GameRun.play(gameDir, "crash Boom", "quit");
        String start = GameRun.play(gameDir, "quit").screen(0);
        assertTrue(start.startsWith("screen: CrashAnalysisScreen"), start);
        assertTrue(start.contains("Boom"), start);
    }

    @Test
    void cleanQuitMarksSessionClean() throws Exception {
        GameRun.cleanSession(gameDir);
        GameRun.play(gameDir, "quit");
        // The first game's quit marks the session clean, so the second starts on the title screen
        // rather than crash analysis or the hub.
        String start = GameRun.play(gameDir, "quit").screen(0);
        assertTrue(start.startsWith("screen: TitleScreen"), start);
    }

    @Test
    void startSavesLaunchCommandAndProfile() throws Exception {
        GameRun.cleanSession(gameDir);
        GameRun.settings(gameDir, "{\"allowExternalRestart\":true}");
        GameRun.play(gameDir, "quit");
        String command = Files.readString(gameDir.resolve("echo-reload/last-command.json"));
        assertTrue(command.contains("cpw.mods.bootstraplauncher.BootstrapLauncher"), command);
        String profile = Files.readString(gameDir.resolve("echo-reload/launch-profile.json"));
        // Started as "java -cp CP Main ...", the command holds no JVM arguments.
        assertTrue(profile.contains("\"gameDir\"") && profile.contains("\"jvmArgs\": []"), profile);
    }

    @Test
    void relaunchUsesCdsArchive() throws Exception {
        GameRun.cleanSession(gameDir);
        GameRun.settings(gameDir, "{\"allowExternalRestart\":true,\"allowCdsArchive\":true}");
        GameRun game = GameRun.start(gameDir).send("tick");
        // The archive is generated in the background at start.
        for (int i = 0; i < 600 && !Files.exists(gameDir.resolve("echoreload-cds-meta.json")); i++) {
            Thread.sleep(100);
        }
        // Reload in the hub relaunches; the relaunched game shows its JVM arguments in Tools.
        String env = game.send("click 200 218", "click 380 220", "click 337 54", "click 124 125",
                "scroll 300 150 -10", "quit").finish().screen(6);
        // The relaunched JVM carries a SharedArchiveFile option, so the relaunch used the
        // generated archive.
        assertTrue(env.contains("-XX:SharedArchiveFile="), env);
    }

    @Test
    void standardModsTomlGivesModVersion() throws Exception {
        GameRun.cleanSession(gameDir);
        GameRun.jar(gameDir.resolve("mods/alpha.jar"), "META-INF/neoforge.mods.toml", ALPHA_TOML);
        String hub = GameRun.play(gameDir, "click 200 218", "quit").screen(1);
        assertTrue(hub.contains("version: 2.3.4"), hub);
    }

    /** Alpha has two config files, echoreload one (written at start). */
    private GameRun configTab(String... commands) throws Exception {
        // Each call resets the session and rewrites alpha's jar and its two files:
        // config/alpha.json and config/alpha/second.toml. The folder has to exist before
        // second.toml is written.
        GameRun.cleanSession(gameDir);
        GameRun.jar(gameDir.resolve("mods/alpha.jar"), "META-INF/neoforge.mods.toml", ALPHA_TOML);
        Files.createDirectories(gameDir.resolve("config/alpha"));
        Files.writeString(gameDir.resolve("config/alpha.json"), "{\"enabled\": true, \"speed\": 3}");
        Files.writeString(gameDir.resolve("config/alpha/second.toml"), "[general]\nlevel = 5\n");
        return GameRun.play(gameDir, commands);
    }

    @Test
    void fileArrowsReachSecondFileOverFormsFirstRow() throws Exception {
        // Alpha is selected first; its first file's first row is a toggle.
        GameRun run = configTab("click 200 218", "click 195 54", "click 395 80", "quit");
        // Screen 2 is the Config tab and screen 3 follows the click at 395,80. That click moves
        // the counter from file 1 to file 2 and shows second.toml's level key.
        assertTrue(run.screen(2).contains(" File 1 of 2: alpha.json"), run.screen(2));
        assertTrue(run.screen(3).contains(" File 2 of 2: second.toml"), run.screen(3));
        assertTrue(run.screen(3).contains(" level\n"), run.screen(3));
    }

    @Test
    void selectingModWithSeveralFilesShowsArrows() throws Exception {
        // echoreload (one file) on the config tab, then Alpha (two files).
        GameRun run = configTab("click 200 218", "click 60 145", "click 195 54", "click 60 110", "quit");
        // Screen 3 is the Config tab with echoreload chosen. It has one file, so no counter is
        // shown.
        assertFalse(run.screen(3).contains(" File 1 of"), run.screen(3));
        // Once Alpha is chosen on screen 4, text is drawn at 374,74 and the counter reads file 1
        // of 2.
        assertTrue(run.screen(4).contains("374,74 "), run.screen(4));
        assertTrue(run.screen(4).contains(" File 1 of 2: alpha.json"), run.screen(4));
    }
}
