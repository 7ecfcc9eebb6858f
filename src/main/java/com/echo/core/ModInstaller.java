/*
 * Resolves the mods folder and its disabled subfolder under the runtime's game directory, and
 * passes jar metadata parsing on to ModCatalog.
 */
package com.echo.core;

import com.echo.runtime.RuntimeBridge;

import java.nio.file.Path;

/** Mods folder locations and jar metadata parsing. */
public final class ModInstaller {

    private ModInstaller() {
    }

    public static Path getModsFolder() {
        return RuntimeBridge.get().gameDir().resolve("mods");
    }

    public static Path getDisabledFolder() {
        return getModsFolder().resolve("disabled");
    }

    public static ModMetadata parseMetadata(Path jar) {
        return ModCatalog.parseMetadataFromJar(jar);
    }
}
