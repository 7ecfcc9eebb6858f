/*
 * Builds a list of text lines describing the running environment, for display or logging. It
 * covers the loader, the game, config and mods folders, the Java version and vendor, the OS, the
 * maximum heap, the game and loader versions, the loaded mod count, and at most 12 JVM input
 * arguments. Sections are separated by empty strings, and each call returns a new list.
 */
package com.echo.core;

import com.echo.runtime.LoaderKind;
import com.echo.runtime.RuntimeBridge;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

/**
 * Human-readable environment snapshot.
 */
public final class EnvironmentDump {

    private EnvironmentDump() {
    }

    public static List<String> build() {
        List<String> lines = new ArrayList<>();
        RuntimeBridge bridge = RuntimeBridge.get();

        lines.add("=== Echo Reload Environment ===");
        lines.add("Loader: " + bridge.kind());
        lines.add("Game dir: " + bridge.gameDir());
        lines.add("Config dir: " + bridge.gameDir().resolve("config"));
        lines.add("Mods dir: " + ModInstaller.getModsFolder());
        lines.add("");

        lines.add("=== Runtime ===");
        lines.add("Java: " + System.getProperty("java.version")
            + " (" + System.getProperty("java.vendor") + ")");
        lines.add("OS: " + System.getProperty("os.name") + " " + System.getProperty("os.arch"));
        // maxMemory() is in bytes, and two integer divisions turn it into whole mebibytes; for
        // example 4294967296 bytes becomes 4096 MB.
        lines.add("Memory max: " + (Runtime.getRuntime().maxMemory() / 1024 / 1024) + " MB");
        lines.add("");

        // A version is added only when the bridge reports one, so missing mods leave no line
        // rather than an empty value.
        bridge.modVersion("minecraft").ifPresent(v -> lines.add("Minecraft: " + v));
        // Only FABRIC and NEOFORGE get their own branch; any other loader kind falls through to
        // the "forge" lookup.
        if (bridge.kind() == LoaderKind.FABRIC) {
            bridge.modVersion("fabricloader").ifPresent(v -> lines.add("Fabric Loader: " + v));
            bridge.modVersion("fabric-api").ifPresent(v -> lines.add("Fabric API: " + v));
        } else if (bridge.kind() == LoaderKind.NEOFORGE) {
            bridge.modVersion("neoforge").ifPresent(v -> lines.add("NeoForge: " + v));
        } else {
            bridge.modVersion("forge").ifPresent(v -> lines.add("Forge: " + v));
        }

        lines.add("Loaded mods: " + bridge.loadedMods().size());
        lines.add("Development: " + bridge.isDevelopmentEnvironment());
        lines.add("");

        lines.add("=== JVM args (first 12) ===");
        // Only the first 12 input arguments are printed, fewer when the JVM had fewer, each
        // indented by two spaces.
        ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
            .limit(12)
            .forEach(arg -> lines.add("  " + arg));

        return lines;
    }
}
