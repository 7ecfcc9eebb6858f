package com.echo.ui;

import com.echo.platform.ScreenCompat;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Base of Echo screens that draw their own panels and take the wheel before their widgets. */
public abstract class EchoScreen extends Screen {

    protected EchoScreen(Component title) {
        super(title);
    }

    public void renderPanelBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
        ScreenCompat.renderPanelBackground(this, context, mouseX, mouseY, delta);
    }

    /** The screen's own scroll areas come first; otherwise the widget under the pointer scrolls. */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return echoMouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount)
                || super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    protected boolean echoMouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }
}
