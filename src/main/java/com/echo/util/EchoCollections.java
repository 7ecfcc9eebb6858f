/*
 * Static helper returning a list's element at index 0; an empty list makes get(0) throw.
 */
package com.echo.util;

import java.util.List;

public final class EchoCollections {
    private EchoCollections() {
    }

    public static <T> T first(List<T> values) {
        return values.get(0);
    }
}
