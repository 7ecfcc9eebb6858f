/*
 * Builds the mod list by merging, keyed by mod id, the jars in the mods folder, the jars in the
 * disabled folder and the mods the running game reports. Metadata comes from fabric.mod.json or a
 * mods.toml inside each jar, and runtime dependencies fill in when a jar declares none.
 * listInstalledJars filters the output of listAllMods, while listRunningMods reads only the
 * runtime list and summarize counts over a list it is given. The runtime's loader kind decides
 * which platform ids are hidden from the runtime-only entries.
 */
package com.echo.core;

import com.echo.EchoPlatform;
import com.echo.runtime.LoadedModInfo;
import com.echo.runtime.RuntimeBridge;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Source-of-truth mod and configuration enumeration.
 */
public final class ModCatalog {

    /**
     * These sets are applied only to mods that come from the runtime, so a jar on disk with one of
     * these ids is still listed.
     */
    private static final Set<String> HIDDEN_FABRIC = Set.of("minecraft", "java", "fabricloader");
    private static final Set<String> HIDDEN_NEOFORGE = Set.of("minecraft", "neoforge");
    private static final Set<String> HIDDEN_FORGE = Set.of("minecraft", "forge");

    private ModCatalog() {}

    /**
     * The switch has no default, so it covers every loader kind the runtime can report.
     */
    private static Set<String> hiddenIds() {
        return switch (RuntimeBridge.get().kind()) {
            case FABRIC -> HIDDEN_FABRIC;
            case NEOFORGE -> HIDDEN_NEOFORGE;
            case FORGE -> HIDDEN_FORGE;
        };
    }

    public static List<ModEntry> listAllMods() throws IOException {
        Map<String, ModEntry> byId = new HashMap<>();
        Set<String> loadedIds = RuntimeBridge.get().loadedModIds();

        // Jars here are marked enabled. The first jar seen for an id takes the plain id as its
        // key.
        collectJarMods(ModInstaller.getModsFolder(), true, loadedIds, byId);
        // Scanned after the mods folder. A jar whose id is already listed is kept beside it, so
        // ModDiagnostics can report the shared id.
        collectJarMods(ModInstaller.getDisabledFolder(), false, loadedIds, byId);

        // This adds mods the game loaded that no jar scan produced. They are marked enabled and
        // loaded, and jarOnDisk is true whenever their root path exists, even when it is a
        // directory, whose size is then 0.
        for (LoadedModInfo loaded : RuntimeBridge.get().loadedMods()) {
            String id = loaded.id();
            // byId is keyed by id, or by path for extra jars, so a loaded id already taken by a
            // jar's plain-id key is not added twice.
            if (hiddenIds().contains(id) || byId.containsKey(id)) continue;
            Path jarPath = loaded.rootPath();
            ModMetadata meta = loaded.toMetadata();
            byId.put(id, new ModEntry(
                    jarPath,
                    meta,
                    true,
                    true,
                    jarPath != null && Files.exists(jarPath),
                    jarPath != null && Files.isRegularFile(jarPath) ? safeSize(jarPath) : 0L,
                    ModConfigManager.findConfigFiles(id)));
        }

        // Superseded legacy entries are removed, and the rest are sorted by display name ignoring
        // case. Stream.toList returns an unmodifiable list.
        return byId.values().stream()
                .filter(e -> !LegacyModCleanup.isSupersededLegacy(e))
                .sorted(Comparator.comparing(ModEntry::displayName, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Any IOException from listing the folders propagates to the caller.
     */
    public static List<ModEntry> listInstalledJars() throws IOException {
        return listAllMods().stream()
                .filter(ModEntry::jarOnDisk)
                .toList();
    }

    /**
     * Only the runtime list is read. A root path counts as on disk only when it exists and ends in
     * ".jar", so a directory root gets a null path and size 0.
     */
    public static List<ModEntry> listRunningMods() {
        List<ModEntry> running = new ArrayList<>();
        for (LoadedModInfo loaded : RuntimeBridge.get().loadedMods()) {
            String id = loaded.id();
            if (hiddenIds().contains(id)) continue;
            Path jarPath = loaded.rootPath();
            boolean onDisk = jarPath != null && Files.exists(jarPath)
                    && jarPath.toString().endsWith(".jar");
            ModMetadata parsed = loaded.toMetadata();
            long size = onDisk ? safeSize(jarPath) : 0L;
            running.add(new ModEntry(
                    onDisk ? jarPath : null,
                    parsed,
                    isJarEnabled(jarPath),
                    true,
                    onDisk,
                    size,
                    ModConfigManager.findConfigFiles(id)));
        }
        running.sort(Comparator.comparing(ModEntry::displayName, String.CASE_INSENSITIVE_ORDER));
        return running;
    }

    /**
     * Each entry with a jar on disk is either enabled or not, so enabledCount plus disabledCount
     * always equals jarCount.
     */
    public static ModCatalogSummary summarize(List<ModEntry> mods, Map<String, List<ModIssue>> issues) throws IOException {
        int jarCount = (int) mods.stream().filter(ModEntry::jarOnDisk).count();
        int enabled = (int) mods.stream().filter(e -> e.jarOnDisk() && e.enabled()).count();
        int disabled = (int) mods.stream().filter(e -> e.jarOnDisk() && !e.enabled()).count();
        int withConfig = (int) mods.stream().filter(ModEntry::hasConfig).count();
        int loaded = (int) mods.stream().filter(ModEntry::loadedInGame).count();
        return new ModCatalogSummary(jarCount, enabled, disabled, loaded, withConfig,
                ModDiagnostics.countIssues(issues), ModDiagnostics.countErrors(issues));
    }

    /**
     * runningCount is filled from the number of entries that are loaded in the game.
     */
    public record ModCatalogSummary(
        int jarCount,
        int enabledCount,
        int disabledCount,
        int runningCount,
        int configCount,
        int issueCount,
        int errorCount
    ) {}

    /**
     * A missing or non-directory folder contributes nothing. Loaded status comes from the runtime
     * id set even for jars in the disabled folder, and only the first jar listed for an id gets it.
     */
    private static void collectJarMods(Path folder, boolean enabled, Set<String> loadedIds,
                                       Map<String, ModEntry> byId) throws IOException {
        if (!Files.isDirectory(folder)) return;
        try (Stream<Path> stream = Files.list(folder)) {
            // The extension test lowercases the name first, so ".JAR" files are included too.
            stream.filter(Files::isRegularFile)
                    .filter(p -> p.toString().toLowerCase().endsWith(".jar"))
                    .forEach(p -> {
                        // A jar whose metadata cannot be read still appears, with unknown metadata
                        // named after the file.
                        ModMetadata meta = parseMetadataFromJar(p);
                        // For each jar, the full runtime list is searched for the same id, and
                        // that mod's dependencies are used if the jar declares none.
                        ModMetadata resolved = RuntimeBridge.get().loadedMods().stream()
                                .filter(m -> m.id().equals(meta.id()))
                                .findFirst()
                                .map(m -> mergeRuntimeMeta(meta, m.toMetadata()))
                                .orElse(meta);
                        String id = resolved.id();
                        // Jars whose id counts as a superseded legacy id are left out entirely.
                        if (LegacyModCleanup.isSupersededLegacyId(id)) return;
                        // All arguments are evaluated before put. If two jars both declare
                        // examplemod, the first is stored under "examplemod" and the second under
                        // its full path string with loaded set to false, so both reach
                        // ModDiagnostics.
                        byId.put(byId.containsKey(id) ? p.toString() : id, new ModEntry(
                                p,
                                resolved,
                                enabled,
                                loadedIds.contains(id) && !byId.containsKey(id),
                                true,
                                safeSize(p),
                                ModConfigManager.findConfigFiles(id)));
                    });
        }
    }

    /**
     * Dependencies from the jar take precedence when any exist. Otherwise the runtime's
     * dependencies are used, and every other field comes from the jar. This matters for mods.toml
     * jars, whose parsed dependencies are always empty.
     */
    private static ModMetadata mergeRuntimeMeta(ModMetadata jarMeta, ModMetadata runtime) {
        if (!jarMeta.dependencies().isEmpty()) return jarMeta;
        return new ModMetadata(
            jarMeta.id(), jarMeta.name(), jarMeta.version(), jarMeta.description(),
            jarMeta.authors(), jarMeta.environment(), jarMeta.license(),
            runtime.dependencies(), jarMeta.mixins(), jarMeta.entrypoints());
    }

    /**
     * A jar whose size cannot be read is reported with size 0 rather than failing the listing.
     */
    private static long safeSize(Path p) {
        try {
            return Files.size(p);
        } catch (IOException e) {
            return 0L;
        }
    }

    /**
     * Both paths are resolved to real paths, so links pointing into the mods folder count as
     * enabled, and Path.startsWith compares whole path components. If resolving fails, only the
     * direct parent is compared, without resolving.
     */
    private static boolean isJarEnabled(Path jarPath) {
        if (jarPath == null) return true;
        try {
            Path mods = ModInstaller.getModsFolder().toRealPath();
            return jarPath.toRealPath().startsWith(mods);
        } catch (IOException e) {
            return jarPath.getParent() != null && jarPath.getParent().equals(ModInstaller.getModsFolder());
        }
    }

    // --- Metadata parsing from JAR ----------------------------------------

    static ModMetadata parseMetadataFromJar(Path jar) {
        // fabric.mod.json is checked first, then neoforge.mods.toml before mods.toml. Any
        // exception, including malformed JSON, is logged at debug level and gives the unknown
        // fallback, as does a jar with none of these entries.
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry fabric = zip.getEntry("fabric.mod.json");
            if (fabric != null) {
                return parseFabricJson(zip, fabric, jar);
            }
            for (String tomlPath : List.of("META-INF/neoforge.mods.toml", "META-INF/mods.toml")) {
                ZipEntry toml = zip.getEntry(tomlPath);
                if (toml != null) {
                    return parseModsToml(zip, toml, jar);
                }
            }
        } catch (Exception e) {
            EchoPlatform.LOGGER.debug("Could not parse metadata for {}: {}", jar, e.getMessage());
        }
        return ModMetadata.unknown(jar.getFileName().toString());
    }

    private static ModMetadata parseFabricJson(ZipFile zip, ZipEntry entry, Path jar) throws IOException {
        try (InputStream in = zip.getInputStream(entry)) {
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in)).getAsJsonObject();
            // A missing id falls back to the jar's file name, extension included.
            String id = root.has("id") ? root.get("id").getAsString() : jar.getFileName().toString();
            String name = root.has("name") ? root.get("name").getAsString() : id;
            String version = root.has("version") ? root.get("version").getAsString() : "";
            String description = root.has("description") ? root.get("description").getAsString() : "";
            String environment = root.has("environment") ? root.get("environment").getAsString() : "";
            String license = root.has("license") ? stringifyLicense(root.get("license")) : "";
            List<String> authors = parseAuthors(root);

            // Only the object form of each dependency key is read, and entries keep the order
            // depends, suggests, recommends, breaks, conflicts.
            List<DependencyEntry> deps = new ArrayList<>();
            parseDeps(root, "depends", DependencyEntry.Kind.DEPENDS, deps);
            parseDeps(root, "suggests", DependencyEntry.Kind.SUGGESTS, deps);
            parseDeps(root, "recommends", DependencyEntry.Kind.RECOMMENDS, deps);
            parseDeps(root, "breaks", DependencyEntry.Kind.BREAKS, deps);
            parseDeps(root, "conflicts", DependencyEntry.Kind.CONFLICTS, deps);

            List<String> mixins = new ArrayList<>();
            if (root.has("mixins") && root.get("mixins").isJsonArray()) {
                // Each element is a config name, or an object that names it under "config".
                root.getAsJsonArray("mixins").forEach(el -> mixins.add(el.isJsonObject()
                        ? el.getAsJsonObject().get("config").getAsString() : el.getAsString()));
            }

            // Entrypoints are always empty for Fabric jars parsed here.
            return new ModMetadata(id, name, version, description, authors, environment,
                    license, deps, mixins, List.of());
        }
    }

    /**
     * The first modId anywhere in the file is used, which in a multi-mod file is the first
     * declared mod.
     */
    private static final Pattern TOML_MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"",
            Pattern.CASE_INSENSITIVE);
    /**
     * Because of the line anchor, keys such as loaderVersion do not match, and only a line that
     * starts with "version" does.
     */
    private static final Pattern TOML_VERSION = Pattern.compile("^\\s*version\\s*=\\s*\"([^\"]+)\"",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    private static final Pattern TOML_DISPLAY = Pattern.compile("displayName\\s*=\\s*\"([^\"]+)\"",
            Pattern.CASE_INSENSITIVE);
    /**
     * The backreference closes the text with the same quote style that opened it, DOTALL lets
     * triple-quoted text span lines, and the lazy group stops at the first closing quote. For
     * example, description='''One\nTwo''' gives "One\nTwo".
     */
    private static final Pattern TOML_DESC = Pattern.compile(
        "description\\s*=\\s*('''|\"\"\"|'|\")(.*?)\\1", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * The file is read with regular expressions instead of a TOML parser. Authors, dependencies
     * and mixins are always empty, and environment is always "*".
     */
    private static ModMetadata parseModsToml(ZipFile zip, ZipEntry entry, Path jar) throws IOException {
        String text;
        try (InputStream in = zip.getInputStream(entry)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String id = matchGroup(TOML_MOD_ID, text).orElse(jar.getFileName().toString());
        String version = matchGroup(TOML_VERSION, text).orElse("");
        String name = matchGroup(TOML_DISPLAY, text).orElse(id);
        String description = "";
        Matcher desc = TOML_DESC.matcher(text);
        if (desc.find()) {
            description = desc.group(2);
        }
        return new ModMetadata(id, name, version, description, List.of(), "*", "",
                List.of(), List.of(), List.of());
    }

    /**
     * Returns the first capture group of the first match, or empty when nothing matches.
     */
    private static Optional<String> matchGroup(Pattern pattern, String text) {
        Matcher m = pattern.matcher(text);
        return m.find() ? Optional.of(m.group(1)) : Optional.empty();
    }

    private static List<String> parseAuthors(JsonObject root) {
        List<String> authors = new ArrayList<>();
        if (root.has("authors")) {
            if (root.get("authors").isJsonArray()) {
                JsonArray arr = root.getAsJsonArray("authors");
                // Non-string authors, such as objects with a name field, are stored as their JSON
                // text.
                arr.forEach(el -> authors.add(el.isJsonPrimitive() ? el.getAsString() : el.toString()));
            } else {
                authors.add(root.get("authors").getAsString());
            }
        }
        return authors;
    }

    private static void parseDeps(JsonObject root, String key, DependencyEntry.Kind kind,
                                  List<DependencyEntry> out) {
        if (!root.has(key)) return;
        JsonElement el = root.get(key);
        // A key whose value is an array or a string is ignored. A non-string version spec is kept
        // as JSON text, so [">=1.0","<2.0"] is stored literally.
        if (el.isJsonObject()) {
            el.getAsJsonObject().entrySet().forEach(e -> {
                String spec = e.getValue().isJsonPrimitive()
                    ? e.getValue().getAsString()
                    : e.getValue().toString();
                out.add(new DependencyEntry(e.getKey(), spec, kind));
            });
        }
    }

    private static String stringifyLicense(JsonElement el) {
        if (el.isJsonPrimitive()) return el.getAsString();
        // Only the first license in an array is kept. An empty array or an object gives an empty
        // string.
        if (el.isJsonArray() && !el.getAsJsonArray().isEmpty()) {
            return el.getAsJsonArray().get(0).getAsString();
        }
        return "";
    }
}
