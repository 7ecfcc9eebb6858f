/*
 * Builds a five-entry mod list over a temporary game directory, where only alpha.jar is actually
 * written. The tests then check ModpackExporter's outputs: the manifest written under
 * echo-reload/, the two text lists and the JSON manifest string. Each output is checked for which
 * entries it includes and how it formats them.
 */
package com.echo.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.echo.GameRun;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModpackExporterTest {
    @TempDir
    Path gameDir;

    /**
     * Kept so the test can hash the same bytes that the exporter reads.
     */
    private Path alphaJar;
    private List<ModEntry> mods;

    @BeforeEach
    void setUp() throws Exception {
        GameRun.runtime(gameDir);
        alphaJar = gameDir.resolve("mods/alpha.jar");
        // Only alpha's jar gets real content; the other paths are never written.
        GameRun.jar(alphaJar, "a.txt", "alpha");
        // The entries cover a primary mod, a library, a disabled jar, a loaded mod with no file
        // and a disabled mod with no file.
        mods = List.of(
                entry(alphaJar, "alpha", true, true, true),
                // A library: fabric-api ids never count as main mods.
                entry(gameDir.resolve("mods/fabric-api.jar"), "fabric-api", true, false, true),
                entry(gameDir.resolve("mods/disabled/old.jar"), "old", false, false, true),
                entry(null, "runtime", true, true, false),
                entry(null, "ghost", false, false, false));
    }

    private static ModEntry entry(Path path, String id, boolean enabled, boolean loaded, boolean onDisk) {
        // The version encodes the id length, so alpha and ghost give "1.5", fabric-api gives
        // "1.10" and runtime gives "1.7".
        ModMetadata meta = new ModMetadata(id, id, "1." + id.length(), "", List.of(), "*", "",
                List.of(), List.of(), List.of());
        return new ModEntry(path, meta, enabled, loaded, onDisk, 0, List.of());
    }

    /**
     * Collects the id of each object in the manifest's mods array, in order.
     */
    private static List<String> ids(JsonObject manifest) {
        return StreamSupport.stream(manifest.getAsJsonArray("mods").spliterator(), false)
                .map(m -> m.getAsJsonObject().get("id").getAsString()).toList();
    }

    @Test
    void writeManifestSimpleListsMainModsWithHash() throws Exception {
        // true selects the simple list, which also names the output file
        // "echo-reload-modpack-simple.json".
        Path out = ModpackExporter.writeManifest(mods, true);

        assertEquals(gameDir.resolve("echo-reload/echo-reload-modpack-simple.json"), out);
        JsonObject manifest = JsonParser.parseString(Files.readString(out)).getAsJsonObject();
        assertEquals("simple", manifest.get("listType").getAsString());
        assertEquals("21.1.77", manifest.get("neoForge").getAsString());
        // The manifest stores only the first 12 hex characters of the SHA-256 of the jar bytes.
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(alphaJar)));
        JsonElement expected = JsonParser.parseString("{\"id\": \"alpha\", \"version\": \"1.5\", \"name\": \"alpha\","
                + " \"file\": \"alpha.jar\", \"sha256\": \"" + sha.substring(0, 12) + "\", \"loaded\": true}");
        // Only alpha qualifies as a main mod, and its object carries the version, file name, short
        // hash and loaded flag.
        assertEquals(List.of(expected), manifest.getAsJsonArray("mods").asList());
    }

    @Test
    void listsKeepWhichMods() {
        // The full list leaves out "old" yet keeps the disabled, fileless ghost. The status is
        // loaded, pending for enabled but not loaded, or disabled, and a file name follows only
        // when a path exists.
        assertEquals("""
                # Echo Reload — full mod list
                alpha 1.5 [loaded] — alpha.jar
                fabric-api 1.10 [pending] — fabric-api.jar
                runtime 1.7 [loaded]
                ghost 1.5 [disabled]
                """, ModpackExporter.exportFullList(mods));
        assertEquals("""
                # Echo Reload — simple mod list (main mods only)
                alpha 1.5 [loaded] — alpha.jar
                """, ModpackExporter.exportSimpleList(mods));
        // The full manifest leaves out every disabled mod.
        JsonObject full = JsonParser.parseString(ModpackExporter.exportJsonManifest(mods, false)).getAsJsonObject();
        // Both disabled entries, old and ghost, are dropped, and order follows the input list.
        assertEquals(List.of("alpha", "fabric-api", "runtime"), ids(full));
    }
}
