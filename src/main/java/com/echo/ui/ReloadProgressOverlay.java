/*
 * Draws a dimmed full-screen hint with a spinning character and a pulsing title while a static
 * flag is set. begin switches it on and restarts the spinner clock, and clear switches it off.
 * render returns at once while the flag is off, so it can be called every frame.
 */
package com.echo.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Full-screen hint shown while EchoReload is reloading. */
public final class ReloadProgressOverlay {
    /**
     * Start time of the animation; both the spinner frame and the pulse are measured from it.
     */
    private static long spinStart = System.currentTimeMillis();
    private static final String[] SPINNER = {"|", "/", "-", "\\"};
    /** Set while the overlay should be drawn. */
    private static volatile boolean active;

    private ReloadProgressOverlay() {
    }

    /** Begin showing the overlay and restart the spinner. */
    public static void begin() {
        active = true;
        resetSpinner();
    }

    /** Hide the overlay. */
    public static void clear() {
        active = false;
    }

    public static boolean isActive() {
        return active;
    }

    public static void render(GuiGraphics context, int width, int height) {
        if (!active) {
            return;
        }
        context.fill(0, 0, width, height, UiTheme.OVERLAY);

        long elapsed = System.currentTimeMillis() - spinStart;
        // One frame per 120 ms, so the four frames loop every 480 ms; elapsed 500 gives 500 / 120
        // = 4, and 4 % 4 = 0, the first frame.
        int frame = (int) ((elapsed / 120) % SPINNER.length);
        String spinner = SPINNER[frame];

        // Pulsing effect for the main text
        float pulse = 0.85f + 0.15f * (float) Math.sin(elapsed / 400.0);
        // The pulse swings between 0.70 and 1.00, so alpha runs from 178 to 255 over a sine period
        // of about 2513 ms.
        int alpha = (int) (255 * pulse);
        // Alpha goes in the top byte, and the low 24 bits hold a fixed RGB colour.
        int mainColor = (alpha << 24) | 0xf4e8e8;

        Font tr = Minecraft.getInstance().font;
        Component line = Component.translatable("echoreload.overlay.loading_line", spinner);
        Component sub = Component.translatable("echoreload.overlay.subtext");

        int titleWidth = tr.width(line);
        context.drawString(tr, line,
                (width - titleWidth) / 2,
                height / 2 - 20, mainColor, true);

        int subWidth = tr.width(sub);
        context.drawString(tr, sub,
                (width - subWidth) / 2,
                height / 2 + 4, UiTheme.TEXT_MUTED, true);
    }

    public static void resetSpinner() {
        spinStart = System.currentTimeMillis();
    }
}
