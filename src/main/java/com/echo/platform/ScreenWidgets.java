/*
 * Lets outside code add widgets to a vanilla Screen through its protected addRenderableWidget
 * method. A static initializer resolves that method once by reflection into a MethodHandle, and
 * add invokes the handle on the given screen. If neither candidate name resolves, class loading
 * fails with ExceptionInInitializerError, so add can rely on the handle being set.
 */
package com.echo.platform;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;

/**
 * Adds a widget to a vanilla {@link Screen} through its protected {@code addRenderableWidget} method.
 */
public final class ScreenWidgets {

    private static final MethodHandle ADD_WIDGET;

    static {
        MethodHandle mh = null;
        // Holds the most recent lookup failure so the initializer error can say why the last
        // candidate was rejected.
        ReflectiveOperationException last = null;
        // Try the mapped name first, then the obfuscated one.
        for (String name : new String[] {"addRenderableWidget", "m_142416_"}) {
            try {
                Method m = Screen.class.getDeclaredMethod(name, GuiEventListener.class);
                // The method is protected on Screen, so access must be granted before it can be
                // turned into a handle.
                m.setAccessible(true);
                mh = MethodHandles.lookup().unreflect(m);
                break;
            } catch (ReflectiveOperationException e) {
                last = e;
            }
        }
        if (mh == null) {
            throw new ExceptionInInitializerError("Echo Reload: could not access Screen#addRenderableWidget: " + last);
        }
        ADD_WIDGET = mh;
    }

    private ScreenWidgets() {}

    public static <T extends GuiEventListener & Renderable & NarratableEntry> T add(Screen screen, T widget) {
        try {
            // The handle returns the screen's result, which is cast back to the widget's type; any
            // throwable, including checked ones that invoke declares, is rethrown unchecked.
            return (T) ADD_WIDGET.invoke(screen, widget);
        } catch (Throwable t) {
            throw new RuntimeException("Echo Reload: failed to add screen widget", t);
        }
    }
}
