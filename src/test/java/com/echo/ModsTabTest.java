package com.echo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.echo.core.ModEntry;
import com.echo.core.ModIssue;
import com.echo.core.ModMetadata;
import com.echo.ui.ModInspectorWidget;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The hub's mods tab and what the catalog beneath it finds, diagnoses and moves. */
class ModsTabTest {
    static final String TOML = "META-INF/neoforge.mods.toml";
    static final String GAMMA_TOML = """
            [[mods]]
            modId="gamma"
            version="1.0"
            displayName="Gamma"
            """;

    @TempDir
    Path gameDir;

    private Path mods(String file) {
        return gameDir.resolve("mods").resolve(file);
    }

    /** Whether the sidebar (x 17) shows a row with this name. */
    private static boolean listed(String screen, String name) {
        return Pattern.compile("^  17,\\d+ " + Pattern.quote(name) + "$", Pattern.MULTILINE).matcher(screen).find();
    }

    @Test
    void listsSearchesFiltersSortsAndInspects() throws Exception {
        GameRun.cleanSession(gameDir);
        // Named so that name order and id order differ: Echo Reload < Zulu Mod, alpha < echoreload.
        GameRun.jar(mods("alpha.jar"), TOML, "[[mods]]\nmodId=\"alpha\"\nversion=\"2.0\"\ndisplayName=\"Zulu Mod\"\n");
        GameRun.jar(mods("beta.jar"), "fabric.mod.json", "{\"id\": \"beta\", \"name\": \"Beta Fabric\"}");
        GameRun.jar(mods("disabled/gamma.jar"), TOML, GAMMA_TOML);
        GameRun run = GameRun.play(gameDir, "click 200 218", "click 320 80", "click 380 80", "click 410 80",
                "click 60 110", "click 60 80", "type echo", "quit");
        String hub = run.screen(1);
        // Jars: alpha, beta, gamma and this mod's own root; running: alpha and this mod.
        assertTrue(hub.contains(" 4 jars | 2 running | 0 errors\n"), hub);
        assertTrue(listed(hub, "Beta Fabric") && hub.contains(" Pending reload"), hub);
        assertFalse(listed(hub, "Gamma"), hub);
        // Show all adds the disabled jar.
        assertTrue(listed(run.screen(2), "Gamma") && run.screen(2).contains(" Disabled"), run.screen(2));
        // Filter: loaded only.
        String loaded = run.screen(3);
        assertTrue(loaded.contains("17,108 Echo Reload\n") && loaded.contains("17,142 Zulu Mod\n"), loaded);
        assertFalse(listed(loaded, "Beta Fabric") || listed(loaded, "Gamma"), loaded);
        // Sort: by mod id.
        assertTrue(run.screen(4).contains("17,108 Zulu Mod\n  17,117 alpha"), run.screen(4));
        String inspected = run.screen(5);
        assertTrue(inspected.contains(" id: alpha\n") && inspected.contains(" version: 2.0\n")
                && inspected.contains(" status: Active\n"), inspected);
        String found = run.screen(7);
        assertTrue(listed(found, "Echo Reload") && !listed(found, "Zulu Mod"), found);
    }

    @Test
    void diagnosticsShowInListAndInspector() throws Exception {
        GameRun.cleanSession(gameDir);
        GameRun.jar(mods("alpha.jar"), TOML, """
                [[mods]]
                modId="alpha"
                displayName="Alpha"
                [[dependencies.alpha]]
                modId="zeta"
                type="required"
                versionRange="[1,)"
                [[dependencies.alpha]]
                modId="gamma"
                type="incompatible"
                """);
        GameRun.jar(mods("beta.jar"), "fabric.mod.json", "{\"id\": \"beta\", \"name\": \"Beta\"}");
        // Both gamma jars get the loaded gamma's missing ghostlib.
        String gammaToml = GAMMA_TOML + "[[dependencies.gamma]]\nmodId=\"ghostlib\"\ntype=\"required\"\n";
        GameRun.jar(mods("gamma.jar"), TOML, gammaToml);
        GameRun.jar(mods("disabled/gamma.jar"), TOML, gammaToml);
        // Show all, filter to "Has issues", then each mod with its diagnostics scrolled into view.
        GameRun run = GameRun.play(gameDir, "click 200 218", "click 320 80",
                "click 380 80", "click 380 80", "click 380 80", "click 380 80",
                "click 60 110", "scroll 300 150 -10", "click 60 145", "scroll 300 150 -10",
                "click 60 180", "scroll 300 150 -10", "quit");
        // Missing zeta, alpha against gamma, two gamma jars, missing ghostlib once; the disabled
        // gamma is not running.
        assertTrue(run.screen(1).contains(" 5 jars | 3 running | 4 errors\n"), run.screen(1));
        String issues = run.screen(6);
        assertTrue(issues.contains("17,108 Alpha\n") && issues.contains("17,142 Beta\n")
                && issues.contains("17,176 Gamma\n"), issues);
        assertFalse(listed(issues, "Echo Reload"), issues);
        String alpha = run.screen(8);
        assertTrue(alpha.contains(" ERROR Missing depends: zeta ([1,))"), alpha);
        assertTrue(alpha.contains(" ERROR BREAKS with loaded mod: gamma"), alpha);
        assertTrue(run.screen(10).contains(" WARN On disk but not loaded"), run.screen(10));
        String gamma = run.screen(12);
        assertTrue(gamma.contains(" ERROR 2 jars share this mod id\n"), gamma);
        assertTrue(gamma.contains(" INFO Jar is in mods/disabled\n"), gamma);

        // The dump shows no colours, so the inspector is drawn here: ERROR red, WARN amber, INFO grey.
        new Minecraft(gameDir);
        ModInspectorWidget inspector = new ModInspectorWidget(0, 0, 400, 400);
        inspector.inspect(new ModEntry(null, ModMetadata.unknown("x"), true, true, false, 0, List.of()), Map.of("x", List.of(
                new ModIssue(ModIssue.Severity.ERROR, ModIssue.Type.MISSING_DEPENDENCY, "x", "needs y"),
                new ModIssue(ModIssue.Severity.WARNING, ModIssue.Type.LOG_SIGNAL, "x", "noisy"),
                new ModIssue(ModIssue.Severity.INFO, ModIssue.Type.DISABLED, "x", "off"))), false);
        GuiGraphics graphics = new GuiGraphics();
        inspector.render(graphics, 0, 0, 0);
        assertEquals(List.of(0xFFFF6B6B, 0xFFE8B86D, 0xFFA38F8F), graphics.drawnText().stream()
                .filter(t -> t.text().matches("  (ERROR|WARN|INFO) .*")).map(GuiGraphics.DrawnText::color).toList());
    }

    @Test
    void legacyToggleMovesSeamlessModsJarsToDisabled() throws Exception {
        GameRun.cleanSession(gameDir);
        // One found by its file name, one by its id, which also meets a name taken in disabled/.
        GameRun.jar(mods("SeamlessMods-0.4.jar"), "a.txt", "");
        GameRun.jar(mods("old.jar"), "fabric.mod.json", "{\"id\": \"seamlessmods\"}");
        GameRun.jar(mods("disabled/old.jar"), "a.txt", "");
        GameRun.jar(mods("beta.jar"), "fabric.mod.json", "{\"id\": \"beta\"}");
        // The hub opens with cleanup off; the Tools tab's "Legacy Jars" toggle turns it on.
        GameRun run = GameRun.play(gameDir, "click 200 218", "click 337 54", "scroll 100 150 -10",
                "click 140 178", "quit");
        assertTrue(run.screen(4).contains(" Legacy jar cleanup: ON\n"), run.screen(4));
        assertTrue(Files.exists(mods("disabled/SeamlessMods-0.4.jar")));
        assertTrue(Files.exists(mods("disabled/old-1.jar")));
        assertFalse(Files.exists(mods("SeamlessMods-0.4.jar")) || Files.exists(mods("old.jar")));
        assertTrue(Files.exists(mods("beta.jar")));
    }
}
