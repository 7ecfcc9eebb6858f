/*
 * Draws True and False buttons side by side within one widget's bounds and tracks which one is
 * selected. A left click inside either button, within the widget's height, selects that button and
 * reports the change through the callback. setValueSilent updates the state without notifying
 * anyone.
 */
package com.echo.ui;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class BooleanToggleWidget extends EchoClickableWidget {

    /**
     * Horizontal pixels between the two buttons.
     */
    private static final int GAP = 4;

    private boolean value;
    private Consumer<Boolean> onChange;

    public BooleanToggleWidget(int x, int y, int width, int height, boolean initialValue, Consumer<Boolean> onChange) {
        super(x, y, width, height, Component.empty());
        this.value = initialValue;
        this.onChange = onChange;
    }

    /**
     * Returns the state as the text "true" or "false", which ConfigFormWidget stores into config
     * fields.
     */
    public String getValue() {
        return value ? "true" : "false";
    }

    public void setValue(boolean newValue) {
        // Only a real change fires the callback, so clicking the already selected button does
        // nothing; a null callback is skipped.
        if (this.value != newValue) {
            this.value = newValue;
            if (onChange != null) onChange.accept(value);
        }
    }

    public void setValueSilent(boolean newValue) {
        this.value = newValue;
    }

    private int buttonWidth() {
        // Each button gets half of the width left after the gap, but never less than 28 px. Width
        // 100 gives (100-4)/2 = 48; width 40 gives 28, so the pair (28+4+28 = 60) extends past the
        // widget's right edge.
        return Math.max(28, (width - GAP) / 2);
    }

    private int trueX() {
        return getX();
    }

    private int falseX() {
        return getX() + buttonWidth() + GAP;
    }

    @Override
    protected void renderEcho(GuiGraphics context, int mouseX, int mouseY, float delta) {
        Font tr = Minecraft.getInstance().font;
        int h = height;
        int bw = buttonWidth();
        // These half-open hover ranges match the ranges mouseClicked tests, so the highlighted
        // button is the one a click would select.
        boolean hoverTrue = mouseX >= trueX() && mouseX < trueX() + bw && mouseY >= getY() && mouseY < getY() + h;
        boolean hoverFalse = mouseX >= falseX() && mouseX < falseX() + bw && mouseY >= getY() && mouseY < getY() + h;

        EchoUi.drawToolStyleButton(context, tr, trueX(), getY(), bw, h, "True", hoverTrue, true, value);
        EchoUi.drawToolStyleButton(context, tr, falseX(), getY(), bw, h, "False", hoverFalse, true, !value);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button acts, and a hidden toggle never consumes a click.
        if (button != 0 || !visible) return false;
        int bw = buttonWidth();
        int y0 = getY();
        int y1 = getY() + height;
        if (mouseY < y0 || mouseY >= y1) return false;
        if (mouseX >= trueX() && mouseX < trueX() + bw) {
            setValue(true);
            return true;
        }
        if (mouseX >= falseX() && mouseX < falseX() + bw) {
            setValue(false);
            return true;
        }
        // A click in the gap between the buttons, or past the second one, is not consumed.
        return false;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput builder) {
        this.defaultButtonNarrationText(builder);
    }
}
