/*
 * Categories ModSidebarWidget's passesListFilter can narrow its list to.
 */
package com.echo.ui;

public enum ModListFilter {
    ALL,
    LOADED,
    NOT_LOADED,
    HAS_CONFIG,
    HAS_ISSUES,
    DISABLED,
    LIBRARY
}
