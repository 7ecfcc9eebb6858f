package com.echo.util;

import com.echo.EchoPlatform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/** Small bridges to the host operating system. */
public final class OsCompat {
    private OsCompat() {
    }

    /**
     * Opens the folder in the system file manager: explorer on Windows, open on macOS, xdg-open
     * elsewhere. A missing folder is created first. Failures are logged, never thrown, so button
     * handlers can call this directly.
     */
    public static void openFolder(Path folder) {
        try {
            // Checked first: createDirectories rejects an existing symlink to a directory.
            if (!Files.isDirectory(folder)) {
                Files.createDirectories(folder);
            }
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            String opener = os.startsWith("windows") ? "explorer"
                    : os.startsWith("mac") ? "open"
                    : "xdg-open";
            // Not waited for; output is discarded so a chatty opener cannot block on a full pipe.
            new ProcessBuilder(opener, folder.toAbsolutePath().toString())
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
        } catch (IOException | RuntimeException e) {
            EchoPlatform.LOGGER.warn("Could not open folder {}: {}", folder, e.toString());
        }
    }
}
