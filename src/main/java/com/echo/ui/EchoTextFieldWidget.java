/*
 * An EditBox that accepts typing and key presses only while its own selected flag is set;
 * setSelected changes the flag and focus together. isFocused reports true while selected even if
 * focus moved elsewhere, and each accepted key or character re-asserts focus before the EditBox
 * handles it.
 */
package com.echo.ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/** Text field that captures keyboard focus only when explicitly selected. */
public class EchoTextFieldWidget extends EditBox {
	private boolean selected;

	public EchoTextFieldWidget(Font font, int x, int y, int width, int height, Component text) {
		super(font, x, y, width, height, text);
		this.setEditable(true);
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
		this.setFocused(selected);
	}

	public boolean isSelected() {
		return selected;
	}

	@Override
	public boolean isFocused() {
		return selected || super.isFocused();
	}

	@Override
	public boolean charTyped(char chr, int modifiers) {
		// Returning false leaves an unselected field's input for other handlers.
		if (!selected) {
			return false;
		}
		this.setFocused(true);
		return super.charTyped(chr, modifiers);
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		if (!selected) {
			return false;
		}
		this.setFocused(true);
		return super.keyPressed(keyCode, scanCode, modifiers);
	}
}
