package com.echo.core;

import com.echo.runtime.RuntimeBridge;

import java.nio.file.Path;

/**
 * Resolves the Minecraft game directory used for mods and echo-reload state.
 * May be overridden via {@link #setOverride(Path)}.
 */
public final class GameDirectory {
    private static Path override;

    private GameDirectory() {}

    public static void setOverride(Path gameDir) {
        // Stored absolute and normalized so path comparisons elsewhere see one form; null clears
        // the override.
        override = gameDir != null ? gameDir.toAbsolutePath().normalize() : null;
    }

    public static void clearOverride() {
        override = null;
    }

    public static Path get() {
        // An override always wins over the runtime directory.
        if (override != null) {
            return override;
        }
        return RuntimeBridge.get().gameDir();
    }
}
