/*
 * Builds structured ConfigDocuments directly and writes them with ConfigDocumentWriter. The tests
 * cover merging into existing JSON, TOML quoting and section grouping, and writing back raw text.
 */
package com.echo.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The writer's own rules, beyond what ConfigDocumentParserTest's round trips show. */
class ConfigDocumentWriterTest {

    /**
     * Uses the path as the label too, since the writer is only checked on paths and values.
     */
    private static ConfigField field(String path, ConfigFieldType type, String value) {
        return new ConfigField(path, path, type, value);
    }

    @Test
    void jsonKeepsUnlistedKeysAndEmbedsComponents(@TempDir Path dir) throws IOException {
        // The file exists before the write, so the writer merges into it rather than starting
        // empty.
        Path file = Files.writeString(dir.resolve("mod.json"), "{\"kept\": {\"deep\": 1}, \"n\": 0, \"obj\": 5}");
        ConfigDocumentWriter.write(ConfigDocument.structured(file, ConfigFormat.JSON, List.of(
                field("n", ConfigFieldType.NUMBER, "42"),
                field("obj.x", ConfigFieldType.NUMBER, "1.5"),
                field("list", ConfigFieldType.Component, "[1,{\"a\":2}]"),
                field("bad", ConfigFieldType.Component, "[1,"))));

        // A value in the way of a dotted path is replaced by an object; Component text that is not
        // JSON is kept as a string.
        assertEquals(JsonParser.parseString(
                "{\"kept\": {\"deep\": 1}, \"n\": 42, \"obj\": {\"x\": 1.5}, \"list\": [1, {\"a\": 2}], \"bad\": \"[1,\"}"),
                JsonParser.parseString(Files.readString(file)));
    }

    @Test
    void tomlQuotingAndSectionSplit(@TempDir Path dir) throws IOException {
        // The file does not exist yet, so the output comes from the fields alone.
        Path file = dir.resolve("mod.toml");
        // The list order is deliberately not grouped by section, so the output shows the
        // regrouping.
        List<ConfigField> fields = List.of(
                field("top", ConfigFieldType.STRING, ""),
                field("a.b.c", ConfigFieldType.NUMBER, "1"),
                field("x.list", ConfigFieldType.Component, "[\"a b\",\"c#d\"]"),
                field("a.title", ConfigFieldType.STRING, "say \"hi\" \\o/"),
                field("a.tag", ConfigFieldType.STRING, "x#y"));
        ConfigDocumentWriter.write(ConfigDocument.structured(file, ConfigFormat.TOML, fields));

        // Sections keep first-seen order; an array stays an array even with spaces in its strings.
        assertEquals("""
                top = ""

                [a]
                b.c = 1
                title = "say \\"hi\\" \\\\o/"
                tag = "x#y"

                [x]
                list = ["a b","c#d"]
                """, Files.readString(file));
        // On re-parse, fields appear in section order: top, a.b.c, a.title, a.tag, then x.list.
        assertEquals(List.of(fields.get(0), fields.get(1), fields.get(3), fields.get(4), fields.get(2)).stream()
                        .map(f -> f.path() + "=" + f.value()).toList(),
                ConfigDocumentParser.parse(file).fields().stream().map(f -> f.path() + "=" + f.value()).toList());
    }

    @Test
    void rawDocumentIsWrittenBackUnchanged(@TempDir Path dir) throws IOException {
        // An array-of-tables header makes the parser return a raw document.
        String text = "[[arrays]]\nname = \"not structured\"\n";
        Path file = Files.writeString(dir.resolve("mod.toml"), text);
        ConfigDocument raw = ConfigDocumentParser.parse(file);
        assertFalse(raw.structured());
        // The file changes after parsing, so the assertion shows the write uses the captured
        // rawContent and not the current file.
        Files.writeString(file, "changed meanwhile");

        ConfigDocumentWriter.write(raw);

        assertEquals(text, Files.readString(file));
    }
}
