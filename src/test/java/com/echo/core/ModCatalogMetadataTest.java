/*
 * Writes small jars into a temporary folder and reads them back through
 * ModCatalog.parseMetadataFromJar. The tests cover the file-name fallback, Fabric's
 * fabric.mod.json and the NeoForge TOML files. They also check how list and object fields collapse
 * into ModMetadata values. Finally they check which descriptor wins when a jar holds more than
 * one.
 */
package com.echo.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ModCatalogMetadataTest {

    @Test
    void jarWithoutMetadataFallsBackToFileName(@TempDir Path dir) throws IOException {
        // The jar has no descriptor at all, so the id and name both become the full file name,
        // extension included, and the other text fields are empty.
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

        // An authors array is joined with a comma and a space, so ["Ann", "Bo"] gives "Ann, Bo".
        assertEquals("Ann, Bo", ModCatalog.parseMetadataFromJar(jar).authorsLine());
    }

    @Test
    void fabricJsonGivesFieldsDependenciesAndFallbacks(@TempDir Path dir) throws IOException {
        ModMetadata meta = ModCatalog.parseMetadataFromJar(jar(dir.resolve("f.jar"), "fabric.mod.json", """
                {"id": "fab", "version": "1.2", "environment": "client", "license": ["MIT", "Apache-2.0"],
                 "authors": "Solo", "mixins": ["fab.mixins.json", {"config": "fab.client.json"}],
                 "depends": {"a": ">=1"}, "suggests": {"b": "*"}, "recommends": {"c": "1"},
                 "breaks": {"d": [">=1", "<2"]}, "conflicts": {"e": "*"}}
                """));

        // With no name key, the name falls back to the id.
        assertEquals("fab", meta.name());
        // A license array keeps only its first entry.
        assertEquals("MIT", meta.license());
        // Authors may also be a single string, and it is then used as it stands.
        assertEquals("Solo", meta.authorsLine());
        // Mixins may be plain names or objects with a config key, and both kinds are reduced to
        // the config name in list order.
        assertEquals(List.of("fab.mixins.json", "fab.client.json"), meta.mixins());
        // Each dependency block maps to its Kind. A version given as an array is kept as compact
        // JSON text with no spaces.
        assertEquals(List.of(new DependencyEntry("a", ">=1", DependencyEntry.Kind.DEPENDS),
                new DependencyEntry("b", "*", DependencyEntry.Kind.SUGGESTS),
                new DependencyEntry("c", "1", DependencyEntry.Kind.RECOMMENDS),
                new DependencyEntry("d", "[\">=1\",\"<2\"]", DependencyEntry.Kind.BREAKS),
                new DependencyEntry("e", "*", DependencyEntry.Kind.CONFLICTS)), meta.dependencies());
        // No id: the file name; broken JSON: nothing but the file name.
        assertEquals("n.jar", ModCatalog.parseMetadataFromJar(jar(dir.resolve("n.jar"), "fabric.mod.json",
                "{\"name\": \"N\"}")).id());
        // Truncated JSON yields exactly ModMetadata.unknown for the file name, so nothing read
        // before the error survives.
        assertEquals(ModMetadata.unknown("b.jar"), ModCatalog.parseMetadataFromJar(
                jar(dir.resolve("b.jar"), "fabric.mod.json", "{\"id\": ")));
    }

    @Test
    void neoForgeTomlGivesFieldsAndYieldsToFabricJson(@TempDir Path dir) throws IOException {
        String toml = """
                modLoader="javafml"
                loaderVersion="[4,)"
                [[mods]]
                modId="neo"
                version="3.1"
                description='''Standard
                multi-line text'''
                [[dependencies.neo]]
                modId="neoforge"
                """;
        // A [[dependencies.neo]] table is present here, but the assertion further down expects an
        // empty dependency list.
        ModMetadata meta = ModCatalog.parseMetadataFromJar(jar(dir.resolve("neo.jar"), "META-INF/neoforge.mods.toml", toml));

        // The TOML has no name or environment, so the name falls back to modId and the environment
        // to "*".
        assertEquals(List.of("neo", "neo", "3.1", "*"), List.of(meta.id(), meta.name(), meta.version(), meta.environment()));
        // The newline inside the ''' literal is kept, and the text block strips the indentation
        // first.
        assertEquals("Standard\nmulti-line text", meta.description());
        // An apostrophe inside ''' … ''' and an empty "" before the next key.
        assertEquals("Steve's helper: it doesn't crash.", ModCatalog.parseMetadataFromJar(jar(dir.resolve("s.jar"),
                "META-INF/neoforge.mods.toml", "modId=\"s\"\ndescription='''Steve's helper: it doesn't crash.'''\n"))
                .description());
        // An empty "" value must end at its closing quote and not swallow the logoFile line after
        // it.
        assertEquals("", ModCatalog.parseMetadataFromJar(jar(dir.resolve("e.jar"),
                "META-INF/neoforge.mods.toml", "modId=\"e\"\ndescription=\"\"\nlogoFile=\"logo.png\"\n")).description());
        // Dependencies come from the running loader, not the jar.
        assertEquals(List.of(), meta.dependencies());
        // The older META-INF/mods.toml path is read with the same rules.
        assertEquals("neo", ModCatalog.parseMetadataFromJar(jar(dir.resolve("old.jar"), "META-INF/mods.toml", toml)).id());
        // fabric.mod.json wins even though the TOML entry is written into the jar first.
        assertEquals("fab", ModCatalog.parseMetadataFromJar(jar(dir.resolve("both.jar"),
                "META-INF/neoforge.mods.toml", toml, "fabric.mod.json", "{\"id\": \"fab\"}")).id());
    }

    /** Writes a jar holding the given entries: name, content, name, content... */
    private static Path jar(Path file, String... entries) throws IOException {
        // try-with-resources closes the ZipOutputStream, which writes the central directory;
        // without it the file would not read as a jar.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            // Arguments are taken in name/content pairs. An odd count reads past the end of the
            // array and throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return file;
    }
}
