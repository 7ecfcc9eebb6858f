/*
 * Shows a list of text lines in a clipped panel that scrolls with the mouse wheel, truncating each
 * line to the width and tinting it by its content. setLines and setTextLines replace the lines and
 * return to the top, while appendLine keeps the current offset. Content height, maximum scroll and
 * row positions all come from the shared metrics.
 */
package com.echo.ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** Scrollable multi-line text area using pre-wrapped lines. */
public class ScrollableTextWidget extends EchoClickableWidget {
    private UiMetrics metrics = UiMetrics.of(400, 240);
    private final List<Component> lines = new ArrayList<>();
    /**
     * Pixels scrolled from the top, kept between 0 and maxScroll by the wheel handler.
     */
    private double scrollOffset;

    public ScrollableTextWidget(int x, int y, int width, int height) {
        super(x, y, width, height, Component.empty());
    }

    public void setMetrics(UiMetrics metrics) {
        this.metrics = metrics != null ? metrics : UiMetrics.of(width, height);
    }

    public void setLines(List<String> lines) {
        this.lines.clear();
        if (lines != null) {
            for (String line : lines) {
                this.lines.add(Component.literal(line));
            }
        }
        scrollOffset = 0;
    }

    public void setTextLines(List<Component> textLines) {
        lines.clear();
        if (textLines != null) {
            lines.addAll(textLines);
        }
        scrollOffset = 0;
    }

    public void appendLine(Component line) {
        lines.add(line);
    }

    private int contentHeight() {
        // An empty list still counts as one line, so the content is never shorter than one line
        // plus padding.
        return Math.max(1, lines.size()) * metrics.lineH + metrics.pad * 2;
    }

    private int maxScroll() {
        return Math.max(0, contentHeight() - height);
    }

    @Override
    protected void renderEcho(GuiGraphics context, int mouseX, int mouseY, float delta) {
        EchoUi.fillPanel(context, getX(), getY(), width, height);
        context.enableScissor(getX(), getY(), getX() + width, getY() + height);
        Font tr = Minecraft.getInstance().font;
        int y = getY() + metrics.pad - (int) scrollOffset;
        for (Component line : lines) {
            // Only lines overlapping the visible band are drawn; the others just advance y.
            if (y + metrics.lineH >= getY() && y <= getY() + height) {
                String plain = line.getString();
                // Lines that start with ERROR, contain [ERROR] or contain any question mark use
                // the error colour; lines that start with WARN or contain [WARNING] use the
                // warning colour.
                int color = plain.startsWith("ERROR") || plain.contains("[ERROR]") || plain.contains("?")
                        ? UiTheme.ERROR
                        : plain.startsWith("WARN") || plain.contains("[WARNING]")
                        ? UiTheme.WARNING
                        : UiTheme.TEXT_PRIMARY;
                context.drawString(tr, Component.literal(truncate(plain, metrics.charsForWidth(width - metrics.pad * 2))),
                        getX() + metrics.pad, y, color);
            }
            y += metrics.lineH;
        }
        context.disableScissor();
        // Shown only when content overflows; the thumb position is offset / maxScroll and its size
        // is the visible share in percent.
        if (maxScroll() > 0) {
            EchoUi.drawScrollbar(context, getX() + width - 5, getY() + 2, height - 4,
                    scrollOffset / maxScroll(), (int) (100.0 * height / contentHeight()));
        }
    }

    private static String truncate(String s, int maxChars) {
        if (s.length() <= maxChars) {
            return s;
        }
        // Keeps maxChars - 1 characters plus an ellipsis, so the result is exactly maxChars long.
        return s.substring(0, Math.max(0, maxChars - 1)) + "…";
    }

    @Override
    protected boolean echoMouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (isMouseOver(mouseX, mouseY)) {
            // Each wheel notch moves 12 pixels, and upward notches reduce the offset; from 30 with
            // maxScroll 50, an amount of -2 gives 54, clamped to 50. The event is consumed
            // whenever the pointer is over the widget, even with nothing to scroll.
            scrollOffset = Math.max(0, Math.min(maxScroll(), scrollOffset - verticalAmount * 12));
            return true;
        }
        return false;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput builder) {
        this.defaultButtonNarrationText(builder);
    }
}
