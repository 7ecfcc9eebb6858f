/*
 * Finds, reads, writes and reformats the config files that belong to one mod id under the game
 * directory's config folder. findConfigFiles collects top-level files named after the id with one
 * of four extensions, plus files with those extensions up to two levels inside a folder of the
 * same name, then sorts them by lower-cased file name. readConfig and writeConfig move text as
 * UTF-8. formatForEditor re-prints JSON through one shared pretty-printing Gson, so every parsed
 * JSON file shows in the same layout, and falls back to the raw text when parsing fails.
 */
package com.echo.core;

import com.echo.EchoPlatform;
import com.echo.runtime.RuntimeBridge;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Lists and edits mod config files under {@code config/} for a given mod id.
 *
 * <ul>
 *   <li>Standalone files: {@code config/<modid>.json} (or .toml, .properties, .cfg)</li>
 *   <li>Subfolders: {@code config/<modid>/**}</li>
 * </ul>
 */
public final class ModConfigManager {

    /** Pretty JSON for in-mod editors — same style as a normal Gson formatter. */
    private static final Gson GSON_PRETTY = new GsonBuilder().setPrettyPrinting().create();

    private ModConfigManager() {
    }

    public static Path getConfigRoot() {
        return RuntimeBridge.get().gameDir().resolve("config");
    }

    /** All editable config files associated with {@code modId}, sorted. */
    public static List<Path> findConfigFiles(String modId) {
        List<Path> found = new ArrayList<>();
        // A null or blank id returns an empty list before touching the disk, so a bare name such
        // as ".json" is never looked up.
        if (modId == null || modId.isBlank()) {
            return found;
        }
        try {
            // Creating the root first lets a fresh game directory scan as empty. An IOException
            // here or during the walk is only logged, and whatever was found so far is still
            // sorted and returned.
            Files.createDirectories(getConfigRoot());

            addIfExists(found, getConfigRoot().resolve(modId + ".json"));
            addIfExists(found, getConfigRoot().resolve(modId + ".toml"));
            addIfExists(found, getConfigRoot().resolve(modId + ".properties"));
            addIfExists(found, getConfigRoot().resolve(modId + ".cfg"));

            Path dir = getConfigRoot().resolve(modId);
            if (Files.isDirectory(dir)) {
                // Depth 2 reaches config/<id>/a.toml and config/<id>/client/b.json but not
                // config/<id>/x/y/c.json.
                try (Stream<Path> walk = Files.walk(dir, 2)) {
                    walk.filter(Files::isRegularFile)
                            .filter(ModConfigManager::isEditableConfig)
                            .forEach(found::add);
                }
            }
        } catch (IOException e) {
            EchoPlatform.LOGGER.warn("Failed to scan config for {}: {}", modId, e.getMessage());
        }

        // Only the file name is compared, so root and subfolder files interleave. List.sort is
        // stable, so two files with the same name keep the order in which they were added.
        found.sort(Comparator.comparing(p -> p.getFileName().toString().toLowerCase(Locale.ROOT)));
        return found;
    }

    public static String readConfig(Path path) throws IOException {
        return Files.readString(path, StandardCharsets.UTF_8);
    }

    public static void writeConfig(Path path, String content) throws IOException {
        // A path with no parent falls back to creating the config root. The target file is created
        // or overwritten.
        Files.createDirectories(path.getParent() != null ? path.getParent() : getConfigRoot());
        Files.writeString(path, content, StandardCharsets.UTF_8);
        EchoPlatform.LOGGER.info("Wrote config file {}", path);
    }

    /** Reformat JSON when possible so the editor always matches Gson {@code setPrettyPrinting()}. */
    public static String formatForEditor(Path path, String raw) {
        // The case-insensitive check also reformats "Foo.JSON". Any parse failure returns the
        // input unchanged.
        if (path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json")) {
            try {
                JsonElement el = JsonParser.parseString(raw);
                return GSON_PRETTY.toJson(el);
            } catch (Exception ignored) {
                return raw;
            }
        }
        return raw;
    }

    public static boolean isJson(Path path) {
        return path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json");
    }

    private static void addIfExists(List<Path> list, Path path) {
        if (Files.isRegularFile(path)) {
            list.add(path);
        }
    }

    private static boolean isEditableConfig(Path path) {
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".json") || name.endsWith(".toml")
                || name.endsWith(".properties") || name.endsWith(".cfg");
    }
}
