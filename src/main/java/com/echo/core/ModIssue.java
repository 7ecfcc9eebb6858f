package com.echo.core;

/** Static health finding for one mod. */
public record ModIssue(Severity severity, Type type, String modId, String message) {

    /**
     * Ordered from most to least severe. worstSeverity expects exactly these three values.
     */
    public enum Severity {
        ERROR,
        WARNING,
        INFO
    }

    public enum Type {
        MISSING_DEPENDENCY,
        OPTIONAL_DEPENDENCY_MISSING,
        NOT_LOADED,
        DISABLED,
        BREAKS_CONFLICT,
        DUPLICATE_ID,
        VERSION_MISMATCH,
        NO_CONFIG,
        RUNTIME_ONLY,
        INVALID_JAR,
        /** Keyword match in latest.log related to this mod. */
        LOG_SIGNAL
    }
}
