/*
 * Holds one mod as the catalog sees it (path, metadata, enabled/loaded/on-disk flags, jar size and
 * config files) and derives display text, status labels and a sort order from those fields alone.
 */
package com.echo.core;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

public record ModEntry(
        Path path,
        ModMetadata metadata,
        boolean enabled,
        boolean loadedInGame,
        boolean jarOnDisk,
        long jarSizeBytes,
        List<Path> configFiles
) {
    /**
     * Falls back from a non-blank metadata name to the file name, then to the id when there is no
     * path.
     */
    public String displayName() {
        if (metadata.name() != null && !metadata.name().isBlank()) {
            return metadata.name();
        }
        if (path != null) {
            return path.getFileName().toString();
        }
        return metadata.id();
    }

    public String displayVersion() {
        return metadata.version() != null ? metadata.version() : "";
    }

    public boolean hasConfig() {
        return configFiles != null && !configFiles.isEmpty();
    }

    public String fileName() {
        return path != null ? path.getFileName().toString() : metadata.id();
    }

    /**
     * Sizes use 1024-based units. For example, 1536 gives "1.5 KB", 3145728 gives "3.00 MB", and
     * zero or a negative size gives an empty string.
     */
    public String formattedSize() {
        if (jarSizeBytes <= 0) {
            return "";
        }
        if (jarSizeBytes < 1024) {
            return jarSizeBytes + " B";
        }
        if (jarSizeBytes < 1024 * 1024) {
            return String.format(Locale.ROOT, "%.1f KB", jarSizeBytes / 1024.0);
        }
        return String.format(Locale.ROOT, "%.2f MB", jarSizeBytes / (1024.0 * 1024.0));
    }

    /**
     * Mods not on disk are labelled by load state alone. Jars on disk that are enabled but not
     * loaded read "Pending reload".
     */
    public String statusLabel() {
        if (!jarOnDisk()) {
            return loadedInGame ? "Loaded" : "Unknown";
        }
        if (!enabled()) {
            return "Disabled";
        }
        return loadedInGame ? "Active" : "Pending reload";
    }

    /**
     * Ascending order puts loaded mods first (0), then unloaded jars on disk (1), then the rest
     * (2). Disabled entries always sort last (3), even if still loaded.
     */
    public int statusSortKey() {
        if (!enabled()) {
            return 3;
        }
        if (loadedInGame()) {
            return 0;
        }
        if (jarOnDisk()) {
            return 1;
        }
        return 2;
    }
}
