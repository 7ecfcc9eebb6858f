/*
 * Writes sample JSON, TOML and properties files and parses them with ConfigDocumentParser. Several
 * tests edit the parsed fields and save through ConfigDocumentWriter, then parse again. The
 * re-parsed ConfigField list shows the paths, labels, types and values after the round trip. The
 * last test covers input that falls back to a raw, unstructured document.
 */
package com.echo.core.config;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigDocumentParserTest {

    @Test
    void jsonRoundTrip(@TempDir Path dir) throws IOException {
        // The upper-case extension still selects JSON.
        Path file = write(dir.resolve("mod.JSON"), """
                {"enabled": true, "render": {"distance": 12, "scale": 1.5, "none": {}}, "tags": ["a", "b"],
                 "big": 1e5, "tiny": 2E-3}
                """);

        ConfigDocument doc = ConfigDocumentParser.parse(file);
        assertEquals(ConfigFormat.JSON, doc.format());
        // Only the enabled and render.distance fields are changed; the rest are written back as
        // parsed.
        saveWith(doc, "enabled", "false", "render.distance", "16");

        // Nested keys become dotted paths with the last segment as the label, and the empty object
        // "none" yields no field. Arrays become Component fields holding compact JSON. Number text
        // is normalised after the round trip: 1e5 reads back as "1E+5" and 2E-3 as "0.002".
        assertEquals(List.of(
                new ConfigField("enabled", "enabled", ConfigFieldType.BOOLEAN, "false"),
                new ConfigField("render.distance", "distance", ConfigFieldType.NUMBER, "16"),
                new ConfigField("render.scale", "scale", ConfigFieldType.NUMBER, "1.5"),
                new ConfigField("tags", "tags", ConfigFieldType.Component, "[\"a\",\"b\"]"),
                new ConfigField("big", "big", ConfigFieldType.NUMBER, "1E+5"),
                new ConfigField("tiny", "tiny", ConfigFieldType.NUMBER, "0.002")),
                ConfigDocumentParser.parse(file).fields());
    }

    @Test
    void tomlRoundTrip(@TempDir Path dir) throws IOException {
        Path file = write(dir.resolve("mod.toml"), """
                # general settings
                enabled = true # on

                [client]
                title = "say \\"hi\\" now"
                scale = 2 # default 2
                list = [1, 2]
                mode = "true"
                label = "fancy"
                tab = "a\\tb\\u00e9"
                when = 1979-05-27
                """);

        // Only client.scale changes; the re-parse shows what the writer kept of the other lines.
        saveWith(ConfigDocumentParser.parse(file), "client.scale", "3");

        assertEquals(List.of(
                new ConfigField("enabled", "enabled", ConfigFieldType.BOOLEAN, "true"),
                new ConfigField("client.title", "title", ConfigFieldType.STRING, "say \"hi\" now"),
                new ConfigField("client.scale", "scale", ConfigFieldType.NUMBER, "3"),
                new ConfigField("client.list", "list", ConfigFieldType.Component, "[1,2]"),
                // Strings stay strings, escapes are kept, and a date is written as it stood.
                new ConfigField("client.mode", "mode", ConfigFieldType.STRING, "true"),
                new ConfigField("client.label", "label", ConfigFieldType.STRING, "fancy"),
                new ConfigField("client.tab", "tab", ConfigFieldType.STRING, "a\tb\u00e9"),
                new ConfigField("client.when", "when", ConfigFieldType.Component, "1979-05-27")),
                ConfigDocumentParser.parse(file).fields());
    }

    @Test
    void propertiesRoundTripKeepsOrder(@TempDir Path dir) throws IOException {
        // The sample mixes # and ! comments, = and : separators, and spaces around the separator.
        Path file = write(dir.resolve("mod.properties"), """
                # comment
                z.limit=2
                name = hello
                ! other comment
                a: true
                """);

        saveWith(ConfigDocumentParser.parse(file), "name", "bye");

        // Fields keep file order rather than sorted order, the label of z.limit is "limit", and
        // values are typed by their text.
        assertEquals(List.of(
                new ConfigField("z.limit", "limit", ConfigFieldType.NUMBER, "2"),
                new ConfigField("name", "name", ConfigFieldType.STRING, "bye"),
                new ConfigField("a", "a", ConfigFieldType.BOOLEAN, "true")),
                ConfigDocumentParser.parse(file).fields());
    }

    @Test
    void invalidJsonAndUnknownExtensionAreRaw(@TempDir Path dir) throws IOException {
        // The JSON is truncated, so parsing fails and the document keeps the exact text as
        // rawContent.
        String broken = "{ \"a\": ";
        ConfigDocument json = ConfigDocumentParser.parse(write(dir.resolve("mod.json"), broken));
        assertFalse(json.structured());
        assertEquals(broken, json.rawContent());
        // A top-level array is valid JSON but still not structured.
        assertFalse(ConfigDocumentParser.parse(write(dir.resolve("list.json"), "[1]")).structured());

        // An unrecognised extension gives UNKNOWN format and no fields, even though the content
        // looks like key=value.
        ConfigDocument cfg = ConfigDocumentParser.parse(write(dir.resolve("mod.cfg"), "a=1\n"));
        assertFalse(cfg.structured());
        assertEquals(ConfigFormat.UNKNOWN, cfg.format());
        assertTrue(cfg.fields().isEmpty());
    }

    private static Path write(Path file, String content) throws IOException {
        return Files.writeString(file, content);
    }

    /** Applies path/value pairs with withValue and writes the document back. */
    private static void saveWith(ConfigDocument doc, String... pathValuePairs) throws IOException {
        // Fails early for raw documents, which have no fields to edit.
        assertTrue(doc.structured());
        // Each field is matched against the pairs by path, and the first matching pair sets its
        // value; fields that match no pair pass through unchanged.
        List<ConfigField> edited = doc.fields().stream().map(f -> {
            for (int i = 0; i < pathValuePairs.length; i += 2) {
                if (f.path().equals(pathValuePairs[i])) {
                    return f.withValue(pathValuePairs[i + 1]);
                }
            }
            return f;
        }).toList();
        // The edited list replaces the fields through withFields before the write.
        ConfigDocumentWriter.write(doc.withFields(edited));
    }
}
