package com.echo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.echo.ui.EchoTextFieldWidget;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The hub's Config tab: a mod's file parsed into rows, edited, saved and restored. */
class ConfigTabTest {
    @TempDir
    Path gameDir;

    @Test
    void editSaveAndRevertWriteTheFile() throws Exception {
        GameRun.cleanSession(gameDir);
        GameRun.jar(gameDir.resolve("mods/alpha.jar"), "META-INF/neoforge.mods.toml", WiringTest.ALPHA_TOML);
        Path file = gameDir.resolve("config/alpha.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"enabled\": true, \"speed\": 3, \"name\": \"abc\", \"extra\": [1, 2]}");
        // Beta's file has eight rows, more than the form shows.
        GameRun.jar(gameDir.resolve("mods/beta.jar"), "META-INF/neoforge.mods.toml",
                WiringTest.ALPHA_TOML.replace("alpha", "beta").replace("Alpha", "Beta"));
        Files.writeString(gameDir.resolve("config/beta.toml"), "k1 = 1\nk2 = 2\nk3 = 3\nk4 = 4\nk5 = 5\nk6 = 6\nk7 = 7\nk8 = 8\n");
        // Beta's second file is not UTF-8, so it fails to load.
        Files.createDirectories(gameDir.resolve("config/beta"));
        Files.write(gameDir.resolve("config/beta/x.properties"), new byte[] {'k', '=', (byte) 0xE9});
        // Rows: enabled (True/False) at y 108, speed 132, name 156, extra 180; inputs from x 176.
        GameRun run = GameRun.play(gameDir, "click 200 218", "click 195 54",
                "click 337 108", "click 250 132", "key end", "key backspace",
                "type -x1.2.5", // 7: the number filter drops the letter and the second dot
                "click 85 220", // 8: Save
                "click 250 132", "type 7", "key ctrl z", // 11: back to what Save wrote
                "click 250 156", "key end", "key backspace", "key backspace", "key backspace", "type x y",
                "key ctrl s", // 18
                "click 250 132", "type 9", "click 140 220", // 21: Revert to what Ctrl+S wrote
                "click 62 54", "click 60 145", "click 337 54", "click 195 54", // 25: Beta, then Tools, Config
                "click 250 108", "type 0", "click 85 220", // 28: Save writes beta's file
                "resize 500 260", // 29
                "click 473 85", "click 260 120", "type 5", "key ctrl s", "quit"); // 30-33: the failed file, no rows to save
        String form = run.screen(2);
        assertTrue(form.contains(" alpha.json\n") && form.contains(" speed\n") && form.contains(" extra\n"), form);
        assertTrue(form.contains(" True\n") && form.contains(" abc\n") && form.contains(" [1,2]\n"), form);
        assertTrue(run.screen(7).contains(" -1.25\n"), run.screen(7));
        assertTrue(run.screen(8).contains(" Config saved\n"), run.screen(8));
        assertTrue(run.screen(10).contains(" -1.257\n"), run.screen(10));
        assertTrue(run.screen(11).contains(" -1.25\n"), run.screen(11));
        assertTrue(run.screen(20).contains(" -1.259\n"), run.screen(20));
        assertTrue(run.screen(21).contains(" -1.25\n"), run.screen(21));
        // Beta's rows, and after a rebuild still only those that overlap the form.
        assertTrue(run.screen(25).contains(" beta.toml\n") && run.screen(25).contains(" 110,107 k1\n"), run.screen(25));
        for (int i : new int[] {25, 29}) {
            assertFalse(run.screen(i).contains(" 6\n"), run.screen(i));
        }
        assertTrue(Files.readString(gameDir.resolve("config/beta.toml")).startsWith("k1 = 10\nk2 = 2\n"));

        JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals(JsonParser.parseString("{\"enabled\": false, \"speed\": -1.25, \"name\": \"x y\", \"extra\": [1, 2]}"),
                saved);

        // The dump shows no focus: a field once selected, then deselected, is not focused.
        EchoTextFieldWidget field = new EchoTextFieldWidget(new Font(), 0, 0, 100, 20, Component.empty());
        field.setSelected(true);
        field.setSelected(false);
        assertFalse(field.isFocused());
    }
}
