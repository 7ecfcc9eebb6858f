/*
 * Moves jars of the superseded "seamlessmods" id out of the mods folder once the current
 * "echoreload" mod is present, either loaded according to RuntimeBridge or found as a jar on disk.
 * quarantineSupersededJars checks the config flag and that presence test, then lists the mods
 * folder and keeps regular .jar files. It matches legacy jars by file-name prefix or by parsed
 * metadata id, and moves each one into the disabled folder under a name that does not clash.
 * isSupersededLegacyId and isSupersededLegacy apply the same presence test to a single id, and
 * each call scans the folder again.
 */
package com.echo.core;

import com.echo.EchoPlatform;
import com.echo.runtime.RuntimeBridge;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Migrates renamed mods: SeamlessMods jars are quarantined to the disabled folder
 * so they are not loaded alongside Echo Reload.
 */
public final class LegacyModCleanup {
    /** Current mod id; the older id "seamlessmods" is superseded by it. */
    public static final String CURRENT_MOD_ID = "echoreload";

    /**
     * Matched exactly and case-sensitively against metadata ids; the file-name prefix test in
     * shouldQuarantine is a separate, lower-cased check.
     */
    private static final Set<String> SUPERSEDED_IDS = Set.of("seamlessmods");

    private LegacyModCleanup() {}

    public static boolean isSupersededLegacyId(String modId) {
        if (modId == null || !SUPERSEDED_IDS.contains(modId)) {
            return false;
        }
        // The disk scan runs only when the runtime reports the current id as not loaded, because
        // || short-circuits, and each such call lists the mods folder again.
        return RuntimeBridge.get().isModLoaded(CURRENT_MOD_ID) || echoreloadJarOnDisk();
    }

    public static boolean isSupersededLegacy(ModEntry entry) {
        // A null entry yields false without touching metadata.
        return entry != null && isSupersededLegacyId(entry.metadata().id());
    }

    /** Moves old SeamlessMods jars out of the mods folder into the disabled folder. */
    public static int quarantineSupersededJars() {
        // With cleanup disabled in config, nothing is read or moved.
        if (!EchoReloadConfig.get().allowLegacyJarCleanup()) {
            return 0;
        }
        // A legacy jar is moved only while a current jar or loaded mod exists.
        if (!RuntimeBridge.get().isModLoaded(CURRENT_MOD_ID) && !echoreloadJarOnDisk()) {
            return 0;
        }

        Path mods = ModInstaller.getModsFolder();
        Path disabled = ModInstaller.getDisabledFolder();
        int moved = 0;
        try {
            // An IOException here, or from listing a missing mods folder, goes to the catch and
            // returns the count so far.
            Files.createDirectories(disabled);
            try (Stream<Path> stream = Files.list(mods)) {
                // toList collects the listing before any move, so moving files does not change
                // what is being iterated.
                for (Path jar : stream
                        .filter(Files::isRegularFile)
                        .filter(LegacyModCleanup::isJarFile)
                        .toList()) {
                    if (!shouldQuarantine(jar)) continue;
                    // If 99 suffixed names are all taken, uniquePath returns the original target,
                    // and REPLACE_EXISTING then overwrites it.
                    Path target = uniquePath(disabled.resolve(jar.getFileName()));
                    Files.move(jar, target, StandardCopyOption.REPLACE_EXISTING);
                    moved++;
                    EchoPlatform.LOGGER.info("Moved legacy jar to disabled: {}", jar.getFileName());
                }
            }
        } catch (IOException e) {
            // A failure partway stops the loop; jars already moved stay in the disabled folder and
            // are counted in the return value.
            EchoPlatform.LOGGER.warn("Failed to quarantine legacy Echo Reload jars", e);
        }
        return moved;
    }

    private static boolean echoreloadJarOnDisk() {
        Path mods = ModInstaller.getModsFolder();
        if (!Files.isDirectory(mods)) return false;
        try (Stream<Path> stream = Files.list(mods)) {
            return stream
                    .filter(Files::isRegularFile)
                    .filter(LegacyModCleanup::isJarFile)
                    .anyMatch(LegacyModCleanup::isEchoReloadJar);
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean shouldQuarantine(Path jar) {
        String file = jar.getFileName().toString().toLowerCase(Locale.ROOT);
        // The prefix test needs no jar parsing: "SeamlessMods-1.2.jar" lowercases to match.
        if (file.startsWith("seamlessmods-") || file.startsWith("seamlessmods_")) {
            return true;
        }
        try {
            // Any exception from parsing, checked or unchecked, leaves the jar in place.
            return SUPERSEDED_IDS.contains(ModCatalog.parseMetadataFromJar(jar).id());
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean isEchoReloadJar(Path jar) {
        try {
            // Metadata wins when it parses; the file-name fallback applies only when parsing
            // throws.
            return CURRENT_MOD_ID.equals(ModCatalog.parseMetadataFromJar(jar).id());
        } catch (Exception ignored) {
            String file = jar.getFileName().toString().toLowerCase(Locale.ROOT);
            return file.startsWith("echoreload-") || file.startsWith("echoreload_");
        }
    }

    private static boolean isJarFile(Path path) {
        return path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar");
    }

    /**
     * Example: if "seamlessmods-1.0.jar" exists, this tries "seamlessmods-1.0-1.jar", then "-2",
     * up to "-99". A name whose only dot is at index 0 is treated as having no extension, so
     * ".jar" becomes ".jar-1".
     */
    private static Path uniquePath(Path target) throws IOException {
        if (!Files.exists(target)) return target;
        String name = target.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; i < 100; i++) {
            Path candidate = target.resolveSibling(base + "-" + i + ext);
            if (!Files.exists(candidate)) return candidate;
        }
        return target;
    }
}
