package com.echo.runtime;

/** Holds the installed {@link RuntimeBridge}. */
final class RuntimeHolder {
    /**
     * Package-private so only RuntimeBridge's static methods read and write it.
     */
    static RuntimeBridge INSTANCE;
}
