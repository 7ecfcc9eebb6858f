package com.echo.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Echo-styled button. Its tooltip is only stored here; EchoTooltipScreen draws it above every
 * panel.
 */
public class EchoButtonWidget extends AbstractWidget {

    public interface OnPress {
        void onPress(EchoButtonWidget button);
    }

    private final OnPress onPress;
    private final boolean iconOnly;
    private boolean selected;
    private Component tooltipText;

    private EchoButtonWidget(Builder builder) {
        super(builder.x, builder.y, builder.width, builder.height, builder.message);
        this.onPress = builder.onPress;
        this.iconOnly = builder.iconOnly;
        this.selected = builder.selected;
        this.tooltipText = builder.tooltip;
    }

    public static Builder styledBuilder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setTooltipText(Component tooltipText) {
        this.tooltipText = tooltipText;
    }

    /** Null when the button has no tooltip. */
    public Component getTooltipText() {
        return tooltipText;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPress.onPress(this);
    }

    @Override
    protected void renderWidget(GuiGraphics context, int mouseX, int mouseY, float delta) {
        boolean hovered = isMouseOver(mouseX, mouseY);
        String label = getMessage().getString();
        if (iconOnly) {
            EchoUi.drawIconButton(context, Minecraft.getInstance().font, getX(), getY(), width, height,
                    label, hovered, active, selected);
        } else {
            EchoUi.drawToolStyleButton(context, Minecraft.getInstance().font, getX(), getY(), width, height,
                    label, hovered, active, selected);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput builder) {
        this.defaultButtonNarrationText(builder);
    }

    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        private Component tooltip;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;
        private boolean selected;
        private boolean iconOnly;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder tooltip(Component tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Builder dimensions(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder selected(boolean selected) {
            this.selected = selected;
            return this;
        }

        public Builder iconOnly(boolean iconOnly) {
            this.iconOnly = iconOnly;
            return this;
        }

        public EchoButtonWidget build() {
            return new EchoButtonWidget(this);
        }
    }
}
