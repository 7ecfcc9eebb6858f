/*
 * The three hub sections, declared in the order MODS, CONFIG, TOOLS.
 */
package com.echo.ui;

public enum HubTab {
    MODS,
    CONFIG,
    TOOLS
}
