package com.echo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.echo.ui.ToolsOutputWidget;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The hub's Tools tab, each of its twelve actions by its own visible result. */
class ToolsTabTest {
    @TempDir
    Path gameDir;

    private static boolean shows(String screen, String text) {
        return screen.contains(" " + text + "\n");
    }

    /**
     * Alpha is loaded; fabric-api is a library jar, so it is in the full list only; beta is loaded,
     * then moved to mods/disabled while the game runs, so no list or export holds it.
     */
    @Test
    void reportsExportCopyAndScreens() throws Exception {
        GameRun.cleanSession(gameDir);
        GameRun.jar(gameDir.resolve("mods/alpha.jar"), "META-INF/neoforge.mods.toml", WiringTest.ALPHA_TOML);
        GameRun.jar(gameDir.resolve("mods/fabric-api.jar"), "fabric.mod.json", "{\"id\": \"fabric-api\", \"version\": \"0.9\"}");
        Files.createDirectories(gameDir.resolve("crash-reports"));
        Files.writeString(gameDir.resolve("crash-reports/crash-2024-01-01_00.00.00-client.txt"),
                "---- Minecraft Crash Report ----\njava.lang.IllegalStateException: Boom\n");
        GameRun.jar(gameDir.resolve("mods/beta.jar"), "META-INF/neoforge.mods.toml",
                WiringTest.ALPHA_TOML.replace("alpha", "beta"));
        GameRun game = GameRun.start(gameDir);
        Path session = gameDir.resolve("config/echo-reload/session.json");
        for (int i = 0; i < 600 && !Files.readString(session).contains("running"); i++) {
            Thread.sleep(100);
        }
        Files.move(gameDir.resolve("mods/beta.jar"),
                Files.createDirectories(gameDir.resolve("mods/disabled")).resolve("beta.jar"));
        // Two columns of buttons at x 60 and 150, rows at y 123, 145 and 167.
        GameRun run = game.send("click 200 218", "click 337 54",
                "click 60 123", "click 150 123", "click 60 167", // 3-5: diagnostics, environment, export
                "click 150 167", "click 300 130", "clipboard", // 6-8: copy, full list
                "click 150 167", "click 300 150", "clipboard", // 9-11: copy, simple list
                "click 60 145", "click 30 220", "click 150 145", "quit").finish(); // 12-14: logs, back, crash
        assertTrue(shows(run.screen(3), "Mods in catalog: 4"), run.screen(3));
        assertTrue(shows(run.screen(4), "=== Echo Reload Environment ===") && shows(run.screen(4), "Loader: NEOFORGE"),
                run.screen(4));
        assertTrue(shows(run.screen(5), "Saved to:") && shows(run.screen(5), "Mods: 3"), run.screen(5));
        JsonObject manifest = JsonParser.parseString(
                Files.readString(gameDir.resolve("echo-reload/echo-reload-modpack.json"))).getAsJsonObject();
        assertEquals("full", manifest.get("listType").getAsString());
        assertEquals(3, manifest.getAsJsonArray("mods").size());

        assertTrue(shows(run.screen(7), "Copied 3 mods (full list)."), run.screen(7));
        assertTrue(run.screen(8).contains("\nfabric-api 0.9 [pending] — fabric-api.jar\n"), run.screen(8));
        assertTrue(shows(run.screen(10), "Copied 2 mods (simple list)."), run.screen(10));
        assertTrue(run.screen(11).contains("\nalpha 2.3.4 [loaded] — alpha.jar\n"), run.screen(11));
        assertFalse(run.screen(11).contains("fabric-api"), run.screen(11));

        assertTrue(run.screen(12).contains("screen: LogListScreen") && shows(run.screen(12), "latest.log"),
                run.screen(12));
        assertTrue(run.screen(13).contains("screen: ModHubScreen"), run.screen(13));
        assertTrue(run.screen(14).contains("screen: CrashAnalysisScreen")
                && shows(run.screen(14), "java.lang.IllegalStateException: Boom"), run.screen(14));

        // The dump shows no colours, so the report's indented issue lines are drawn here.
        new Minecraft(gameDir);
        ToolsOutputWidget output = new ToolsOutputWidget(0, 0, 400, 400, choice -> { });
        output.showText(List.of("  ERROR MISSING_DEPENDENCY — needs foo", "  WARNING NOT_LOADED — late", "  INFO DISABLED"));
        GuiGraphics graphics = new GuiGraphics();
        output.render(graphics, 0, 0, 0);
        assertEquals(List.of(0xFFFF6B6B, 0xFFE8B86D, 0xFFF4E8E8),
                graphics.drawnText().stream().map(GuiGraphics.DrawnText::color).toList());
    }

    /** Debug starts on, the other flags off: each toggle flips its own flag only. */
    @Test
    void foldersAndToggles() throws Exception {
        GameRun.cleanSession(gameDir);
        GameRun.settings(gameDir, "{\"debugMode\":true}");
        // Wide enough for whole paths; the lower rows scrolled up to y 130, 152 and 174.
        GameRun run = GameRun.play(gameDir, "click 200 218", "click 337 54", "resize 900 240", "scroll 100 150 -10",
                "click 110 130", "click 320 130", "click 110 152", // 5-7: open mods, config, logs
                "click 320 152", "click 110 174", "click 320 174", // 8-10: debug, restart, legacy
                "resize 2000 1400", "click 250 160", "quit"); // 12: diagnostics, after a clean session
        assertTrue(shows(run.screen(5), "Opened folder:") && shows(run.screen(5), gameDir.resolve("mods").toString()),
                run.screen(5));
        assertTrue(shows(run.screen(6), gameDir.resolve("config").toString()), run.screen(6));
        assertTrue(shows(run.screen(7), gameDir.resolve("logs").toString()), run.screen(7));
        assertTrue(shows(run.screen(7), "DEBUG"), run.screen(7));
        assertTrue(shows(run.screen(8), "Debug mode: OFF") && !shows(run.screen(8), "DEBUG"), run.screen(8));
        assertTrue(shows(run.screen(9), "Auto restart: ON"), run.screen(9));
        assertTrue(shows(run.screen(10), "Legacy jar cleanup: ON"), run.screen(10));
        assertTrue(shows(run.screen(12), "Unclean shutdown flag: false")
                && !run.screen(12).contains("Recent crash or unclean exit"), run.screen(12));

        JsonObject settings = JsonParser.parseString(
                Files.readString(gameDir.resolve("config/echoreload.json"))).getAsJsonObject();
        assertFalse(settings.get("debugMode").getAsBoolean());
        assertTrue(settings.get("allowExternalRestart").getAsBoolean());
        assertTrue(settings.get("allowLegacyJarCleanup").getAsBoolean());
    }
}
