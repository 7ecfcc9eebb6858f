package com.echo.runtime;

/**
 * The mod loader Echo is running under.
 */
public enum LoaderKind {
    /**
     * Declaration order fixes ordinal() and values() order; reordering changes both.
     */
    FABRIC,
    NEOFORGE,
    FORGE
}
