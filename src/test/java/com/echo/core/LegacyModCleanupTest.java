/*
 * Checks that LegacyModCleanup.quarantineSupersededJars moves superseded legacy jars from mods
 * into mods/disabled only when the cleanup toggle is on, and that it returns the number of jars
 * moved. It also checks which mod ids count as superseded legacy ids.
 */
package com.echo.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.echo.GameRun;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Echo Reload itself is loaded here, as in the game, so seamlessmods counts as superseded. */
class LegacyModCleanupTest {
    @TempDir
    Path gameDir;

    @Test
    void movesOnlyLegacyJarsAndOnlyWhenAllowed() throws Exception {
        GameRun.runtime(gameDir);
        Path mods = Files.createDirectories(gameDir.resolve("mods"));
        // All three files hold plain text. The seamlessmods jar can therefore only be matched by
        // its file name, while broken.jar has no readable metadata.
        for (String name : new String[] {"seamlessmods_2.jar", "seamlessmods-notes.txt", "broken.jar"}) {
            Files.writeString(mods.resolve(name), "not a zip");
        }

        EchoReloadConfig.update(EchoReloadConfig.Settings.defaults());
        // Under default settings the toggle is off, so nothing moves.
        assertEquals(0, LegacyModCleanup.quarantineSupersededJars());
        assertTrue(Files.exists(mods.resolve("seamlessmods_2.jar")));

        // Flips cleanup on, so the same call now moves the one legacy jar.
        EchoReloadConfig.toggleAllowLegacyJarCleanup();
        assertEquals(1, LegacyModCleanup.quarantineSupersededJars());
        assertTrue(Files.exists(mods.resolve("disabled/seamlessmods_2.jar")));
        // Not a jar, and a jar whose metadata cannot be read: both stay.
        assertTrue(Files.exists(mods.resolve("seamlessmods-notes.txt")) && Files.exists(mods.resolve("broken.jar")));
        assertTrue(LegacyModCleanup.isSupersededLegacyId("seamlessmods"));
        // The current id and null are not treated as superseded.
        assertFalse(LegacyModCleanup.isSupersededLegacyId("echoreload") || LegacyModCleanup.isSupersededLegacyId(null));
    }
}
