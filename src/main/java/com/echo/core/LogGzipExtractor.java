/*
 * Decompresses .gz log archives into a cache under logs/.echo-extracted in the primary game
 * directory. ensureReadable reuses a cached copy when it is non-empty and not older than the
 * archive; otherwise it calls decompressTo. decompressTo writes to a ".tmp" sibling, tries gzip
 * first and then a raw zlib stream, and moves the result into place atomically. The temp file is
 * deleted in every case. readLines combines ensureReadable with a tail of the decompressed lines.
 */
package com.echo.core;

import com.echo.EchoPlatform;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Decompresses {@code .gz} log archives into a cache directory. Gzip is tried first,
 * then a zlib stream as a fallback.
 */
public final class LogGzipExtractor {
    private static final int COPY_BUFFER = 64 * 1024;

    private LogGzipExtractor() {}

    /**
     * Decides by file name only; the content is not inspected.
     */
    public static boolean isGzipArchive(Path path) {
        if (path == null) {
            return false;
        }
        return path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".gz");
    }

    public static Path extractionCacheDir() {
        return LogCatalog.primaryGameDir().resolve("logs").resolve(".echo-extracted");
    }

    /**
     * Ensures a plain-text path exists for a {@code .gz} archive, decompressing only when needed.
     */
    public static Path ensureReadable(Path source) throws IOException {
        // Missing files and non-.gz paths are returned unchanged, without error.
        if (!Files.isRegularFile(source)) {
            return source;
        }
        if (!isGzipArchive(source)) {
            return source;
        }

        Path cacheDir = extractionCacheDir();
        Files.createDirectories(cacheDir);
        Path target = cacheDir.resolve(cacheFileName(source));

        long sourceModified = Files.getLastModifiedTime(source).toMillis();
        if (Files.isRegularFile(target)) {
            long cacheModified = Files.getLastModifiedTime(target).toMillis();
            // For example, an archive rewritten after extraction has a newer time, so it is
            // extracted again; an empty cache file is always re-extracted.
            if (cacheModified >= sourceModified && Files.size(target) > 0) {
                return target;
            }
        }

        decompressTo(source, target);
        return target;
    }

    /**
     * "latest.log.gz" maps to "latest.log" and "debug.gz" to "debug.log"; the final case is only
     * reached for names without ".gz".
     */
    private static String cacheFileName(Path source) {
        String name = source.getFileName().toString();
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".log.gz")) {
            return name.substring(0, name.length() - 3);
        }
        if (lower.endsWith(".gz")) {
            return name.substring(0, name.length() - 3) + ".log";
        }
        return name + ".extracted.log";
    }

    public static void decompressTo(Path source, Path target) throws IOException {
        // For target "latest.log", the temp file is "latest.log.tmp".
        Path temp = target.resolveSibling(target.getFileName() + ".tmp");
        Files.createDirectories(target.getParent());
        try {
            if (tryDecompress(source, temp, true)) {
                // The atomic move ensures readers see either the old cache file or the complete
                // new one, never a partial write.
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                return;
            }
            if (tryDecompress(source, temp, false)) {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                return;
            }
            throw new IOException("Not a supported compressed log format");
        } finally {
            // After a successful move the temp file no longer exists, so this only removes
            // leftovers from a failure.
            Files.deleteIfExists(temp);
        }
    }

    /**
     * A gzip failure is logged at debug level and returns false so that zlib can be tried; a zlib
     * failure is rethrown to the caller. Partial output is deleted in both cases.
     */
    private static boolean tryDecompress(Path source, Path temp, boolean gzip) throws IOException {
        try (InputStream raw = new BufferedInputStream(Files.newInputStream(source), COPY_BUFFER);
                InputStream compressed = gzip
                        ? new GZIPInputStream(raw)
                        : new InflaterInputStream(raw);
                OutputStream out = Files.newOutputStream(temp)) {
            byte[] buf = new byte[COPY_BUFFER];
            int read;
            // read returns -1 at end of stream; zero-length reads are skipped.
            while ((read = compressed.read(buf)) >= 0) {
                if (read > 0) {
                    out.write(buf, 0, read);
                }
            }
            return Files.isRegularFile(temp);
        } catch (IOException e) {
            Files.deleteIfExists(temp);
            if (gzip) {
                EchoPlatform.LOGGER.debug(
                        "GZIP decompress failed for {}: {}", source.getFileName(), e.getMessage());
                return false;
            }
            throw e;
        }
    }

    public static List<String> readLines(Path path, int maxLines) throws IOException {
        // Decompresses or reuses the cache, then reads the whole file before tailing it.
        Path readable = ensureReadable(path);
        List<String> all = Files.readAllLines(readable, StandardCharsets.UTF_8);
        return tailLines(all, maxLines);
    }

    private static List<String> tailLines(List<String> all, int maxLines) {
        // An empty list is returned as the same instance rather than a copy.
        if (all.isEmpty()) {
            return all;
        }
        int from = Math.max(0, all.size() - maxLines);
        return new ArrayList<>(all.subList(from, all.size()));
    }
}
