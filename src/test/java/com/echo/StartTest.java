package com.echo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start of the mod and the ways into the hub. */
class StartTest {
    @TempDir
    Path gameDir;

    private JsonObject json(String file) throws Exception {
        return JsonParser.parseString(Files.readString(gameDir.resolve(file))).getAsJsonObject();
    }

    @Test
    void startMigratesLegacyConfigRegistersHAndRecordsSession() throws Exception {
        GameRun.cleanSession(gameDir);
        Files.writeString(gameDir.resolve("config/seamlessmods.json"), "{\"debugMode\":true}");
        // Singleplayer leaves no screen open, so H goes to the key mappings.
        GameRun run = GameRun.play(gameDir, "click 200 118", "key h", "quit");
        String hub = run.screen(2);
        assertTrue(hub.startsWith("> key h\nscreen: ModHubScreen"), hub);
        // The badge shows the migrated setting is the one in force.
        assertTrue(hub.contains(" DEBUG\n"), hub);
        assertTrue(json("config/echoreload.json").get("debugMode").getAsBoolean());
        JsonObject session = json("config/echo-reload/session.json");
        assertEquals("clean", session.get("status").getAsString());
        assertTrue(session.get("startedAtMs").getAsLong() > 0, session.toString());
    }

    @Test
    void backLeavesHubAndHOverHubOpensNoSecond() throws Exception {
        GameRun.cleanSession(gameDir);
        GameRun run = GameRun.play(gameDir, "click 200 218", "click 30 220",
                "click 200 118", "key h", "key h", "key escape", "quit");
        assertTrue(run.screen(2).startsWith("> click 30 220\nscreen: TitleScreen"), run.screen(2));
        assertTrue(run.screen(5).startsWith("> key h\nscreen: ModHubScreen"), run.screen(5));
        // One Escape leaves the hub opened in game for the game: no second hub, no title screen.
        assertTrue(run.screen(6).startsWith("> key escape\nscreen: none"), run.screen(6));
    }
}
