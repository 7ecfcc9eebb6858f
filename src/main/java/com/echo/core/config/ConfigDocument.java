/*
 * Holds one config file as either a list of edited fields or a raw text body, tagged with its path
 * and format. The two static factories set the structured flag, and the field list is stored as
 * its own unmodifiable copy, so later changes to the caller's list do not show through.
 */
package com.echo.core.config;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Parsed config file content, either as structured fields or as raw text. */
public final class ConfigDocument {
    private final Path path;
    private final ConfigFormat format;
    private final List<ConfigField> fields;
    private final boolean structured;
    private final String rawContent;

    private ConfigDocument(Path path, ConfigFormat format, List<ConfigField> fields,
                           boolean structured, String rawContent) {
        this.path = path;
        this.format = format;
        // List.copyOf makes a read-only snapshot and throws on null elements, so every document's
        // field list is immutable.
        this.fields = List.copyOf(fields);
        this.structured = structured;
        this.rawContent = rawContent;
    }

    public static ConfigDocument structured(Path path, ConfigFormat format, List<ConfigField> fields) {
        return new ConfigDocument(path, format, new ArrayList<>(fields), true, null);
    }

    public static ConfigDocument raw(Path path, ConfigFormat format, String content) {
        return new ConfigDocument(path, format, List.of(), false, content);
    }

    public Path path() {
        return path;
    }

    public ConfigFormat format() {
        return format;
    }

    public List<ConfigField> fields() {
        return fields;
    }

    public boolean structured() {
        return structured;
    }

    public String rawContent() {
        return rawContent;
    }

    /**
     * Only the fields change; path, format, structured flag and raw text are kept, so a raw
     * document stays raw and the writer still ignores its fields.
     */
    public ConfigDocument withFields(List<ConfigField> updated) {
        return new ConfigDocument(path, format, updated, structured, rawContent);
    }
}
