/*
 * Checks that LogGzipExtractor unpacks compressed logs under logs/ into logs/.echo-extracted,
 * swapping the .gz suffix for .log. It handles both gzip and zlib streams. Input that is not
 * compressed must fail without leaving files behind. The cached copy is reused until the archive's
 * modification time passes the cache's, including when reads go through LogCatalog.readLog.
 */
package com.echo.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.echo.GameRun;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogGzipExtractorTest {
    @TempDir
    Path dir;

    /**
     * Writes either a gzip stream or a zlib stream via DeflaterOutputStream, then stamps the
     * modification time.
     */
    private Path archive(String name, boolean gzip, String text, long modifiedMs) throws IOException {
        Path path = dir.resolve("logs").resolve(name);
        Files.createDirectories(path.getParent());
        try (OutputStream out = gzip ? new GZIPOutputStream(Files.newOutputStream(path))
                : new DeflaterOutputStream(Files.newOutputStream(path))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        Files.setLastModifiedTime(path, FileTime.fromMillis(modifiedMs));
        return path;
    }

    @Test
    void gzipAndZlibAreExtractedToTheCache() throws IOException {
        GameRun.runtime(dir);
        Path cache = dir.resolve("logs/.echo-extracted");
        archive("a.log.gz", true, "one\ntwo\nthree\n", 1_000_000);
        // A limit of 2 returns the last two lines, while the cache holds the whole text.
        // "a.log.gz" is cached as "a.log".
        assertEquals(List.of("two", "three"), LogGzipExtractor.readLines(dir.resolve("logs/a.log.gz"), 2));
        assertEquals("one\ntwo\nthree\n", Files.readString(cache.resolve("a.log")));
        Path zlib = archive("b.gz", false, "zlib line\n", 1_000_000);
        // A bare ".gz" name gets ".log" in its place, so "b.gz" becomes "b.log".
        assertEquals(cache.resolve("b.log"), LogGzipExtractor.ensureReadable(zlib));
        assertEquals("zlib line\n", Files.readString(cache.resolve("b.log")));
        Path plain = Files.writeString(dir.resolve("logs/c.gz"), "not compressed");
        assertThrows(IOException.class, () -> LogGzipExtractor.ensureReadable(plain));
        // The failed extract leaves neither the final file nor its temporary ".tmp" file.
        assertFalse(Files.exists(cache.resolve("c.log")) || Files.exists(cache.resolve("c.log.tmp")));
    }

    @Test
    void cacheIsReusedUntilTheArchiveIsNewer() throws IOException {
        GameRun.runtime(dir);
        Path a = archive("a.log.gz", true, "first\n", 1_000_000);
        Path cached = LogGzipExtractor.ensureReadable(a);
        // The archive is rewritten with an unchanged old timestamp, so the cache still counts as
        // current and the old text is read.
        archive("a.log.gz", true, "second\n", 1_000_000);
        assertEquals(List.of("first"), LogCatalog.readLog(a, 10));
        // Moving the archive 5 seconds past the cached file's time forces a fresh extract.
        Files.setLastModifiedTime(a, FileTime.fromMillis(Files.getLastModifiedTime(cached).toMillis() + 5_000));
        assertEquals(List.of("second"), LogCatalog.readLog(a, 10));
    }
}
