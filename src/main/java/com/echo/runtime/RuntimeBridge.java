package com.echo.runtime;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Loader-agnostic view of the running game and its mod environment.
 *
 * <p>An implementation is registered with {@link #install(RuntimeBridge)} and read back with {@link #get()}.
 */
public interface RuntimeBridge {

    LoaderKind kind();

    Path gameDir();

    boolean isDevelopmentEnvironment();

    boolean isModLoaded(String modId);

    Optional<String> modVersion(String modId);

    Set<String> loadedModIds();

    List<LoadedModInfo> loadedMods();

    /**
     * Returns null until install has run, so install must come before first use.
     */
    static RuntimeBridge get() {
        return RuntimeHolder.INSTANCE;
    }

    /**
     * A later call replaces the earlier bridge; nothing stops a second install.
     */
    static void install(RuntimeBridge bridge) {
        RuntimeHolder.INSTANCE = bridge;
    }
}
