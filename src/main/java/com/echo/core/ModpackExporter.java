/*
 * Builds mod list exports from catalog entries: a JSON manifest with runtime versions and each
 * mod's id, version, name, file, short hash and loaded flag, plus plain-text full or simple lists
 * with one line per mod. Simple exports keep only mods that ModCatalogFilters treats as primary.
 * The full text list and the JSON manifest in both modes drop jars that are on disk but disabled.
 * writeManifest stores the JSON in an echo-reload folder under the game directory, using one file
 * name per list type.
 */
package com.echo.core;

import com.echo.runtime.LoaderKind;
import com.echo.runtime.RuntimeBridge;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

/** Export modpack lists to JSON / text — local only. */
public final class ModpackExporter {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** Skip SHA-256 for jars larger than this. */
    private static final long MAX_SHA_BYTES = 32L * 1024 * 1024;

    private ModpackExporter() {
    }

    public static String exportJsonManifest(List<ModEntry> mods, boolean simpleOnly) {
        JsonObject root = new JsonObject();
        root.addProperty("exportedAt", Instant.now().toString());
        root.addProperty("listType", simpleOnly ? "simple" : "full");
        root.addProperty("minecraft", RuntimeBridge.get().modVersion("minecraft").orElse("unknown"));
        root.addProperty("loader", RuntimeBridge.get().kind().name());
        // Each loader gets its own version key. Any loader other than Fabric or NeoForge is
        // reported under "forge".
        if (RuntimeBridge.get().kind() == LoaderKind.FABRIC) {
            root.addProperty("fabricLoader", RuntimeBridge.get().modVersion("fabricloader").orElse("unknown"));
        } else if (RuntimeBridge.get().kind() == LoaderKind.NEOFORGE) {
            root.addProperty("neoForge", RuntimeBridge.get().modVersion("neoforge").orElse("unknown"));
        } else {
            root.addProperty("forge", RuntimeBridge.get().modVersion("forge").orElse("unknown"));
        }

        JsonArray arr = new JsonArray();
        for (ModEntry mod : mods) {
            // Simple mode keeps only primary mods. In full mode, entries that are neither on disk
            // nor enabled are dropped, while simple mode keeps such an entry if it is primary.
            if (simpleOnly && !ModCatalogFilters.isPrimaryMod(mod)) {
                continue;
            }
            if (!simpleOnly && !mod.jarOnDisk() && !mod.enabled()) {
                continue;
            }
            // Disabled jars on disk are dropped in both modes.
            if (!mod.enabled() && mod.jarOnDisk()) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", mod.metadata().id());
            o.addProperty("version", mod.metadata().version());
            o.addProperty("name", mod.displayName());
            if (mod.path() != null) {
                o.addProperty("file", mod.path().getFileName().toString());
                // The file name and hash are written only when the entry has a path.
                o.addProperty("sha256", safeShaShort(mod.path()));
            }
            o.addProperty("loaded", mod.loadedInGame());
            arr.add(o);
        }
        root.add("mods", arr);
        return GSON.toJson(root);
    }

    private static String safeShaShort(Path path) {
        try {
            if (Files.size(path) > MAX_SHA_BYTES) {
                return "large-file-skipped";
            }
            // inspect also scans the zip, but only its hash is used here.
            return ModJarInspector.inspect(path).sha256Short();
        } catch (Exception e) {
            return "";
        }
    }

    /** All mods except disabled jars on disk. */
    public static String exportFullList(List<ModEntry> mods) {
        StringBuilder sb = new StringBuilder();
        sb.append("# Echo Reload — full mod list\n");
        for (ModEntry mod : mods) {
            if (!mod.enabled() && mod.jarOnDisk()) {
                continue;
            }
            appendModLine(sb, mod);
        }
        return sb.toString();
    }

    /** Only primary mods. */
    public static String exportSimpleList(List<ModEntry> mods) {
        StringBuilder sb = new StringBuilder();
        sb.append("# Echo Reload — simple mod list (main mods only)\n");
        for (ModEntry mod : mods) {
            if (!ModCatalogFilters.isPrimaryMod(mod)) {
                continue;
            }
            appendModLine(sb, mod);
        }
        return sb.toString();
    }

    private static void appendModLine(StringBuilder sb, ModEntry mod) {
        // The loaded flag takes precedence, so a disabled mod that is still loaded shows "loaded".
        String status = mod.loadedInGame() ? "loaded" : (mod.enabled() ? "pending" : "disabled");
        sb.append(mod.metadata().id())
                .append(" ")
                .append(mod.metadata().version())
                .append(" [").append(status).append("]");
        if (mod.path() != null) {
            sb.append(" — ").append(mod.path().getFileName());
        }
        sb.append('\n');
    }

    public static Path writeManifest(List<ModEntry> mods, boolean simpleOnly) throws IOException {
        Path dir = RuntimeBridge.get().gameDir().resolve("echo-reload");
        Files.createDirectories(dir);
        // Each mode overwrites its own file on every call.
        String name = simpleOnly ? "echo-reload-modpack-simple.json" : "echo-reload-modpack.json";
        Path out = dir.resolve(name);
        Files.writeString(out, exportJsonManifest(mods, simpleOnly), StandardCharsets.UTF_8);
        return out;
    }

    @Deprecated
    public static Path writeManifest(List<ModEntry> mods) throws IOException {
        // The one-argument form always writes the full manifest.
        return writeManifest(mods, false);
    }
}
