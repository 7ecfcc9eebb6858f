/*
 * Sets a vanilla widget's width and height in place; edit boxes resolve to the EditBox overload at
 * compile time, and other widgets use the AbstractWidget one.
 */
package com.echo.platform;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;

/**
 * Resizes vanilla widgets in place.
 */
public final class WidgetDimensions {

    private WidgetDimensions() {}

    public static void resize(AbstractWidget widget, int width, int height) {
        widget.setWidth(width);
        widget.setHeight(height);
    }

    public static void resize(EditBox field, int width, int height) {
        field.setWidth(width);
        field.setHeight(height);
    }
}
