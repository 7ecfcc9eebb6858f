package com.echo.ui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/**
 * Base of the Echo panels. Subclasses draw in renderEcho and scroll in echoMouseScrolled, so the
 * vanilla render and wheel hooks are bridged in one place.
 */
public abstract class EchoClickableWidget extends AbstractWidget {

    protected EchoClickableWidget(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    @Override
    protected void renderWidget(GuiGraphics context, int mouseX, int mouseY, float delta) {
        renderEcho(context, mouseX, mouseY, delta);
    }

    protected abstract void renderEcho(GuiGraphics context, int mouseX, int mouseY, float delta);

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return echoMouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /** Panels that do not scroll leave the wheel unhandled. */
    protected boolean echoMouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }
}
