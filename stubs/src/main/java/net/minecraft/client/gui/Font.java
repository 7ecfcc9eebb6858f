// Stand-in for Minecraft's Font (not the game's code): a fixed advance per character.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    private static final int ADVANCE = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.length() * ADVANCE;
    }

    public int width(Component text) {
        return width(text.getString());
    }
}
