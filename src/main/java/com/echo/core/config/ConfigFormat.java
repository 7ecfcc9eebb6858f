package com.echo.core.config;

/**
 * Supported mod config formats.
 */
public enum ConfigFormat {
    /** JSON documents. */
    JSON,
    /** TOML section support. */
    TOML,
    /** Java-style properties support. */
    PROPERTIES,
    /** Raw fallback. */
    UNKNOWN,
}
