package com.echo.core.config;

/**
 * One editable value of a structured config document. The path is dotted ("client.scale"); the
 * label is what the form shows, its last segment ("scale").
 */
public record ConfigField(String path, String label, ConfigFieldType type, String value) {

    /** "true" in any case gives true; anything else, null included, gives false. */
    public boolean boolValue() {
        return Boolean.parseBoolean(value);
    }

    /** Path, label and type carry over; only the value is replaced. */
    public ConfigField withValue(String newValue) {
        return new ConfigField(path, label, type, newValue);
    }
}
