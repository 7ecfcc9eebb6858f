package com.echo.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ModCatalogMetadataTest {

    @Test
    void jarWithoutMetadataFallsBackToFileName(@TempDir Path dir) throws IOException {
        Path jar = jar(dir.resolve("mystery-1.0.jar"), "a.txt", "hello");

        ModMetadata meta = ModCatalog.parseMetadataFromJar(jar);

        assertEquals("mystery-1.0.jar", meta.id());
        assertEquals("mystery-1.0.jar", meta.name());
        assertEquals("", meta.version());
        assertEquals("", meta.authorsLine());
    }

    @Test
    void authorsLineJoinsFabricAuthors(@TempDir Path dir) throws IOException {
        Path jar = jar(dir.resolve("x.jar"), "fabric.mod.json",
                "{\"id\": \"x\", \"authors\": [\"Ann\", \"Bo\"]}");

        assertEquals("Ann, Bo", ModCatalog.parseMetadataFromJar(jar).authorsLine());
    }

    /** Writes a jar holding one entry. */
    private static Path jar(Path file, String entry, String content) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return file;
    }
}
