/*
 * Draws a single-component tooltip at the cursor through GuiGraphics.renderTooltip, and does
 * nothing for a null component, so callers can pass a missing tooltip unchecked.
 */
package com.echo.ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Consistent tooltip rendering at the cursor. */
public final class EchoTooltips {
	private EchoTooltips() {
	}

	public static void drawAtCursor(GuiGraphics context, Font font, Component text, int mouseX, int mouseY) {
		if (text == null) {
			return;
		}
		context.renderTooltip(font, text, mouseX, mouseY);
	}
}
