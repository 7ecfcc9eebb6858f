package com.echo.mixin;

import net.minecraft.client.gui.components.AbstractWidget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes setters for a widget's width and height fields.
 */
@Mixin(AbstractWidget.class)
public interface AbstractWidgetAccessor {
    /**
     * The generated setters write the fields directly, so an existing widget can be resized
     * without rebuilding it.
     */
    @Accessor("width")
    void echoreload$setWidth(int width);

    @Accessor("height")
    void echoreload$setHeight(int height);
}
