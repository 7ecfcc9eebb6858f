package com.echo.core.config;

/** Value types of structured config fields. */
public enum ConfigFieldType {
    BOOLEAN,
    NUMBER,
    STRING,
    /**
     * Holds JSON text, which the JSON writer embeds parsed when it is valid.
     */
    Component,
}
