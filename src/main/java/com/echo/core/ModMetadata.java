package com.echo.core;

import java.util.List;

/** Descriptive metadata of one mod, read from its jar or from the running loader. */
public record ModMetadata(
        String id,
        String name,
        String version,
        String description,
        List<String> authors,
        String environment,
        String license,
        List<DependencyEntry> dependencies,
        List<String> mixins,
        List<String> entrypoints
) {
    /**
     * Placeholder for a jar whose metadata could not be read: id and name are the file name,
     * every other component is empty.
     */
    public static ModMetadata unknown(String jarFileName) {
        return new ModMetadata(jarFileName, jarFileName, "", "", List.of(), "", "",
                List.of(), List.of(), List.of());
    }

    /**
     * Authors joined with ", ", e.g. "Alice, Bob". No authors gives "".
     */
    public String authorsLine() {
        return String.join(", ", authors);
    }
}
