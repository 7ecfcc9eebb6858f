/*
 * Orderings ModSidebarWidget's comparatorForSort applies to visible mods.
 */
package com.echo.ui;

public enum ModListSort {
    NAME,
    ID,
    SIZE,
    STATUS
}
