/*
 * Checks how EchoReloadConfig loads, falls back to defaults, migrates from the legacy
 * seamlessmods.json, and writes toggles through to disk. Before each test the runtime is pointed
 * at a temp game directory, and both config paths are recorded.
 */
package com.echo.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.echo.GameRun;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EchoReloadConfigTest {
    @TempDir
    Path gameDir;
    Path file;
    Path legacy;

    @BeforeEach
    void runtime() throws IOException {
        GameRun.runtime(gameDir);
        file = gameDir.resolve("config/echoreload.json");
        legacy = gameDir.resolve("config/seamlessmods.json");
    }

    @Test
    void missingOrEmptyFileGivesDefaults() throws IOException {
        EchoReloadConfig.load();
        assertEquals(EchoReloadConfig.Settings.defaults(), EchoReloadConfig.get());
        // A missing file is created holding the defaults, including a countdown of 4.
        assertTrue(Files.readString(file).contains("\"preloadCountdownSeconds\": 4"), Files.readString(file));
        // Non-default settings are applied first, so the loads that follow prove a reset to
        // defaults rather than leftover values.
        EchoReloadConfig.update(new EchoReloadConfig.Settings(9, true, true, true, true, true));
        Files.writeString(file, "");
        EchoReloadConfig.load();
        assertEquals(EchoReloadConfig.Settings.defaults(), EchoReloadConfig.get());
        // A truncated JSON value falls back to defaults, just as an empty file does.
        Files.writeString(file, "{\"debugMode\": tru");
        EchoReloadConfig.load();
        assertEquals(EchoReloadConfig.Settings.defaults(), EchoReloadConfig.get());
    }

    @Test
    void legacyFileMigratesOnlyWhenNoCurrentFile() throws IOException {
        Files.createDirectories(legacy.getParent());
        // With only the legacy file present, its flag is read.
        Files.writeString(legacy, "{\"allowCdsArchive\": true}");
        EchoReloadConfig.load();
        assertTrue(EchoReloadConfig.get().allowCdsArchive());

        Files.writeString(file, "{\"debugMode\": true}");
        EchoReloadConfig.load();
        // Once the current file exists, the legacy file is ignored. Fields the current file omits
        // read as 0 and false, not as the defaults, so the countdown is 0 rather than 4.
        assertEquals(new EchoReloadConfig.Settings(0, false, true, false, false, false), EchoReloadConfig.get());
        // A toggle changes its one flag and is written through.
        EchoReloadConfig.toggleAllowLegacyJarCleanup();
        EchoReloadConfig.load();
        assertEquals(new EchoReloadConfig.Settings(0, false, true, false, true, false), EchoReloadConfig.get());
    }
}
