/*
 * Keeps the mod's settings as one immutable record in a static field, read from
 * config/echoreload.json under the game directory with Gson. load() first copies a legacy
 * seamlessmods.json into place when the new file is missing. It writes the defaults when no file
 * exists and falls back to the defaults on any read or parse error. update() and each toggle
 * method swap in a whole new record and then save it at once, so get() returns the latest values.
 * Until load() runs, get() returns the defaults.
 */
package com.echo.core;

import com.echo.EchoPlatform;
import com.echo.runtime.RuntimeBridge;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

public final class EchoReloadConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static Path configFile() {
        return RuntimeBridge.get().gameDir().resolve("config").resolve("echoreload.json");
    }
    /**
     * Holds the defaults until load() replaces it, so reads made before load() see a 4 second
     * countdown and every flag off.
     */
    private static Settings settings = Settings.defaults();

    public record Settings(
        int preloadCountdownSeconds,
        boolean autoStartPreload,
        boolean debugMode,
        /**
         * When true, a restart may start a new JVM via a saved or captured launch command. Off by default.
         */
        boolean allowExternalRestart,
        boolean allowLegacyJarCleanup,
        boolean allowCdsArchive
    ) {
        static Settings defaults() {
            return new Settings(4, false, false, false, false, false);
        }
    }

    private EchoReloadConfig() {}

    public static Settings get() {
        return settings;
    }

    public static void load() {
        // The legacy file is looked up in the same config folder as the current file.
        Path legacy = configFile().getParent().resolve("seamlessmods.json");
        if (!Files.exists(configFile()) && Files.exists(legacy)) {
            try {
                // Runs only when echoreload.json is absent, so an existing current file is never
                // overwritten; the legacy file itself is left in place.
                Files.copy(legacy, configFile());
                EchoPlatform.LOGGER.info("Migrated config from seamlessmods.json to echoreload.json");
            } catch (IOException e) {
                EchoPlatform.LOGGER.warn("Could not migrate legacy config", e);
            }
        }
        if (!Files.exists(configFile())) {
            settings = Settings.defaults();
            // Writes the defaults to disk so a fresh instance ends up with a file the user can
            // edit.
            save();
            return;
        }
        try (Reader reader = Files.newBufferedReader(configFile())) {
            Settings loaded = GSON.fromJson(reader, Settings.class);
            // Gson yields null for an empty file, and that case also falls back to the defaults.
            settings = loaded != null ? loaded : Settings.defaults();
        } catch (IOException | JsonParseException e) {
            EchoPlatform.LOGGER.warn("Could not load echoreload.json, using defaults", e);
            settings = Settings.defaults();
        }
    }

    public static void save() {
        try {
            // Creating the config folder first lets the first save succeed on a fresh game
            // directory.
            Files.createDirectories(configFile().getParent());
            try (Writer writer = Files.newBufferedWriter(configFile())) {
                GSON.toJson(settings, writer);
            }
        } catch (IOException e) {
            EchoPlatform.LOGGER.error("Failed to save echoreload.json", e);
        }
    }

    public static void update(Settings newSettings) {
        settings = newSettings;
        save();
    }

    public static void toggleDebugMode() {
        // Each toggle copies the current record into a new one with exactly one boolean flipped,
        // then persists it through update().
        Settings s = settings;
        update(new Settings(
            s.preloadCountdownSeconds(),
            s.autoStartPreload(),
            !s.debugMode(),
            s.allowExternalRestart(),
            s.allowLegacyJarCleanup(),
            s.allowCdsArchive()
        ));
    }

    public static void toggleAllowExternalRestart() {
        Settings s = settings;
        update(new Settings(
            s.preloadCountdownSeconds(),
            s.autoStartPreload(),
            s.debugMode(),
            !s.allowExternalRestart(),
            s.allowLegacyJarCleanup(),
            s.allowCdsArchive()
        ));
    }

    public static void toggleAllowLegacyJarCleanup() {
        Settings s = settings;
        update(new Settings(
            s.preloadCountdownSeconds(),
            s.autoStartPreload(),
            s.debugMode(),
            s.allowExternalRestart(),
            !s.allowLegacyJarCleanup(),
            s.allowCdsArchive()
        ));
    }
}
