/*
 * Static keyboard checks for editor screens: Escape by key code alone, and Ctrl+S, Ctrl+Z and
 * Ctrl+R chords. The chords read the live Control state from Screen.hasControlDown(), not an
 * event's modifier bits.
 */
package com.echo.ui;

import net.minecraft.client.gui.screens.Screen;
import org.lwjgl.glfw.GLFW;

/** Shared keyboard chord checks for consistent editor behavior. */
public final class EchoInput {
	private EchoInput() {
	}

	public static boolean isEscape(int keyCode) {
		return keyCode == GLFW.GLFW_KEY_ESCAPE;
	}

	public static boolean isSaveChord(int keyCode) {
		return Screen.hasControlDown()
				&& keyCode == GLFW.GLFW_KEY_S;
	}

	public static boolean isRevertChord(int keyCode) {
		return Screen.hasControlDown()
				&& keyCode == GLFW.GLFW_KEY_Z;
	}

	public static boolean isReloadChord(int keyCode) {
		return Screen.hasControlDown()
				&& keyCode == GLFW.GLFW_KEY_R;
	}
}
