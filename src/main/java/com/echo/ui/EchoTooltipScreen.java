/*
 * Picks at most one tooltip per frame and draws it at the cursor, so CrashAnalysisScreen can call
 * it after super.render and have it appear above every panel. Sources are visible, hovered
 * ToolsPanelWidget children and visible, active, hovered EchoButtonWidget children.
 */
package com.echo.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Deferred tooltip rendering so hover info draws above all panels. */
public final class EchoTooltipScreen {
	private EchoTooltipScreen() {
	}

	public static void renderDeferredTooltips(Screen screen, GuiGraphics context, int mouseX, int mouseY) {
		Component tip = null;
		// Walks children from last to first, so later-added widgets win; the first non-null tip
		// ends the search.
		for (int i = screen.children().size() - 1; i >= 0; i--) {
			GuiEventListener listener = screen.children().get(i);
			if (listener instanceof ToolsPanelWidget panel && panel.visible && panel.isMouseOver(mouseX, mouseY)) {
				tip = panel.tooltipAt(mouseX, mouseY);
				if (tip != null) {
					break;
				}
			}
			if (listener instanceof EchoButtonWidget button && button.visible && button.active
					&& button.isMouseOver(mouseX, mouseY)) {
				tip = button.getTooltipText();
				if (tip != null) {
					break;
				}
			}
		}
		if (tip != null) {
			EchoTooltips.drawAtCursor(context, Minecraft.getInstance().font, tip, mouseX, mouseY);
		}
	}
}
