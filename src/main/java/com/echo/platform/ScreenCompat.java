package com.echo.platform;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

/**
 * Keeps screens calling the four-argument renderBackground through one shared method.
 */
public final class ScreenCompat {

    private ScreenCompat() {}

    /**
     * Draws the standard screen background for the given screen.
     */
    public static void renderPanelBackground(Screen screen, GuiGraphics context, int mouseX, int mouseY, float delta) {
        screen.renderBackground(context, mouseX, mouseY, delta);
    }
}
