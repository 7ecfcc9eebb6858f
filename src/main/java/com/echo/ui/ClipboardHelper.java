package com.echo.ui;

import net.minecraft.client.Minecraft;

/**
 * Clipboard helpers that go through the client's keyboard handler.
 */
public final class ClipboardHelper {

    private ClipboardHelper() {}

    /**
     * Returns false without touching the clipboard when text, client or its keyboard handler is
     * null.
     */
    public static boolean copy(Minecraft client, String text) {
        if (text == null || client == null || client.keyboardHandler == null) return false;
        client.keyboardHandler.setClipboard(text);
        return true;
    }

}
