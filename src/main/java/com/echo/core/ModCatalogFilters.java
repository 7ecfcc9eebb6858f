package com.echo.core;

import java.util.Set;

/**
 * Shared filters for which mods appear in user-facing lists.
 */
public final class ModCatalogFilters {

    /**
     * Loader and platform ids that never count as user mods. Ids starting with "fabric-" are
     * hidden by prefix below.
     */
    private static final Set<String> ALWAYS_HIDDEN = Set.of(
            "minecraft",
            "java",
            "fabricloader",
            "fabric",
            "fabric-api",
            "seamlessmods"
    );

    private ModCatalogFilters() {}

    /** True for mods a player expects to see as their "modlist". */
    public static boolean isPrimaryMod(ModEntry mod) {
        if (mod == null) return false;
        String id = mod.metadata().id();
        if (ALWAYS_HIDDEN.contains(id)) return false;
        if (id.startsWith("fabric-")) return false;
        if (!mod.jarOnDisk()) return false;
        return mod.enabled();
    }

    /** Library deps, mods without a jar on disk, or built-in platform pieces. */
    public static boolean isLibraryMod(ModEntry mod) {
        if (mod == null) return false;
        String id = mod.metadata().id();
        if (ALWAYS_HIDDEN.contains(id)) return true;
        if (id.startsWith("fabric-")) return true;
        return !mod.jarOnDisk();
    }
}
