/*
 * Turns a ConfigDocument back into file text and writes it through ModConfigManager. Raw documents
 * are written as their stored text. Structured ones are rendered by format: JSON merges each field
 * into the file's current JSON object by dotted path, TOML groups fields into sections by the
 * first path segment, and properties writes one key=value line per field. Each field's type
 * decides whether its value is parsed, quoted or written as given.
 */
package com.echo.core.config;

import com.echo.core.ModConfigManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/** Serializes edited {@link ConfigDocument} values back to disk. */
public final class ConfigDocumentWriter {
    private static final Gson GSON_PRETTY = new GsonBuilder().setPrettyPrinting().create();

    private ConfigDocumentWriter() {
    }

    public static void write(ConfigDocument document) throws IOException {
        // Raw documents skip format handling, so their field list is never read.
        if (!document.structured()) {
            ModConfigManager.writeConfig(document.path(), document.rawContent());
            return;
        }

        String content = switch (document.format()) {
            case JSON -> writeJson(document);
            case TOML -> writeToml(document);
            case PROPERTIES -> writeProperties(document);
            // Structured documents always carry null raw text from their factory, so this branch
            // writes an empty string.
            case UNKNOWN -> document.rawContent() != null ? document.rawContent() : "";
        };
        ModConfigManager.writeConfig(document.path(), content);
    }

    private static String writeJson(ConfigDocument document) {
        JsonObject root = new JsonObject();
        // Starting from the file's current JSON keeps keys that no field covers; if reading or
        // parsing fails, or the top level is not an object, an empty object is used instead.
        try {
            String existing = ModConfigManager.readConfig(document.path());
            JsonElement parsed = JsonParser.parseString(existing);
            if (parsed.isJsonObject()) {
                root = parsed.getAsJsonObject().deepCopy();
            }
        } catch (Exception ignored) {
        }

        // Fields are applied in list order, so a later field with the same path overwrites an
        // earlier one.
        for (ConfigField field : document.fields()) {
            setJsonPath(root, field);
        }
        return GSON_PRETTY.toJson(root);
    }

    private static void setJsonPath(JsonObject root, ConfigField field) {
        // Splits on literal dots: "a.b.c" walks or creates objects a and a.b, then sets key c
        // inside a.b.
        String[] parts = field.path().split("\\.");
        JsonObject current = root;
        for (int i = 0; i < parts.length - 1; i++) {
            String part = parts[i];
            // A missing key, or a primitive or array where an object is needed, is replaced by a
            // new empty object, dropping the old value.
            if (!current.has(part) || !current.get(part).isJsonObject()) {
                current.add(part, new JsonObject());
            }
            current = current.getAsJsonObject(part);
        }
        String leaf = parts[parts.length - 1];
        current.add(leaf, toJsonElement(field));
    }

    private static JsonElement toJsonElement(ConfigField field) {
        // Component values are parsed as JSON so arrays and objects are written as structure; text
        // that does not parse is written as a plain string.
        if (field.type() == ConfigFieldType.Component) {
            try {
                return JsonParser.parseString(field.value());
            } catch (Exception ignored) {
                return new JsonPrimitive(field.value());
            }
        }
        JsonPrimitive prim = toJsonPrimitive(field);
        return prim != null ? prim : new JsonPrimitive(field.value());
    }

    private static JsonPrimitive toJsonPrimitive(ConfigField field) {
        return switch (field.type()) {
            // Boolean.parseBoolean gives true only for "true" in any letter case; any other text
            // becomes false.
            case BOOLEAN -> new JsonPrimitive(Boolean.parseBoolean(field.value()));
            case NUMBER -> {
                try {
                    // A dot selects double, otherwise an exact BigDecimal: "1.5" gives 1.5, "42"
                    // gives 42 and "1e3" gives 1E+3. Text that doesn't parse stays a string.
                    yield field.value().contains(".")
                            ? new JsonPrimitive(Double.parseDouble(field.value()))
                            : new JsonPrimitive(new BigDecimal(field.value()));
                } catch (NumberFormatException ignored) {
                    yield new JsonPrimitive(field.value());
                }
            }
            case STRING -> new JsonPrimitive(field.value());
            default -> new JsonPrimitive(field.value());
        };
    }

    private static String writeToml(ConfigDocument document) {
        // LinkedHashMap keeps sections and keys in first-seen field order; the empty-string
        // section holds keys with no dot.
        Map<String, Map<String, String>> sections = new LinkedHashMap<>();
        for (ConfigField field : document.fields()) {
            String section = "";
            String key = field.path();
            // Only the first dot splits: "client.render.fps" goes to section client with key
            // render.fps.
            int dot = field.path().indexOf('.');
            if (dot >= 0) {
                section = field.path().substring(0, dot);
                key = field.path().substring(dot + 1);
            }
            sections.computeIfAbsent(section, ignored -> new LinkedHashMap<>())
                    .put(key, formatTomlValue(field));
        }

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Map<String, String>> sectionEntry : sections.entrySet()) {
            if (!sectionEntry.getKey().isEmpty()) {
                sb.append('[').append(sectionEntry.getKey()).append("]\n");
            }
            for (Map.Entry<String, String> kv : sectionEntry.getValue().entrySet()) {
                sb.append(kv.getKey()).append(" = ").append(kv.getValue()).append('\n');
            }
            sb.append('\n');
        }
        // Trimming drops the blank line after the last section, then one newline ends the file;
        // with no fields the result is a lone newline.
        return sb.toString().trim() + "\n";
    }

    private static String formatTomlValue(ConfigField field) {
        return switch (field.type()) {
            // Booleans, numbers, arrays, inline tables and other unquoted values (dates, hex) are
            // written unquoted, exactly as given. Strings are always quoted.
            case BOOLEAN, NUMBER, Component -> field.value();
            case STRING -> "\"" + escape(field.value()) + "\"";
        };
    }

    /** Backslash, quote and control characters, the ones a TOML basic string must escape. */
    private static String escape(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        // Each UTF-16 unit is mapped on its own, so a surrogate pair passes through as its two
        // chars unchanged.
        value.chars().forEach(c -> sb.append(switch (c) {
            case '\\' -> "\\\\";
            case '"' -> "\\\"";
            case '\n' -> "\\n";
            case '\t' -> "\\t";
            case '\r' -> "\\r";
            default -> c < 0x20 || c == 0x7f ? String.format("\\u%04X", c) : String.valueOf((char) c);
        }));
        return sb.toString();
    }

    private static String writeProperties(ConfigDocument document) {
        StringBuilder sb = new StringBuilder();
        for (ConfigField field : document.fields()) {
            // Path and value are joined with '=' as given, in field order, without any escaping.
            sb.append(field.path()).append('=').append(field.value()).append('\n');
        }
        return sb.toString();
    }
}
