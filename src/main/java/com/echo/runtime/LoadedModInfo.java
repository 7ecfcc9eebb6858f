/*
 * Describes one mod as the running loader reports it, including the path of its root, and converts
 * to ModMetadata.
 */
package com.echo.runtime;

import com.echo.core.DependencyEntry;
import com.echo.core.ModMetadata;

import java.nio.file.Path;
import java.util.List;

public record LoadedModInfo(
    String id,
    String name,
    String version,
    String description,
    List<String> authors,
    String environment,
    String license,
    List<DependencyEntry> dependencies,
    List<String> mixins,
    List<String> entrypoints,
    Path rootPath
) {
    /**
     * Passes every component except rootPath to the constructor, in declaration order.
     */
    public ModMetadata toMetadata() {
        return new ModMetadata(
            id, name, version, description, authors, environment, license,
            dependencies, mixins, entrypoints);
    }
}
