/*
 * Scrollable, clickable list of log files, each drawn as a row through EchoUi.drawModRow. A screen
 * supplies the entries with setFiles, a click handler with setOnSelect, and UiMetrics for row
 * height and padding. scrollOffset is a pixel offset kept between 0 and maxScroll. Rendering and
 * hit-testing share the same row math (top pad plus index times row height, minus scroll), so a
 * click maps to the row drawn under the cursor. An empty list shows centred messages and the logs
 * folder path instead.
 */
package com.echo.ui;

import com.echo.core.LogCatalog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class LogFileListWidget extends EchoClickableWidget {

    /**
     * Placeholder metrics used until setMetrics is called.
     */
    private UiMetrics metrics = UiMetrics.of(400, 240);
    private final List<LogCatalog.LogFile> files = new ArrayList<>();
    private double scrollOffset;
    private Consumer<LogCatalog.LogFile> onSelect;
    private String logsFolderHint = "";

    public LogFileListWidget(int x, int y, int width, int height) {
        super(x, y, width, height, Component.empty());
    }

    public void setMetrics(UiMetrics metrics) {
        // A null argument falls back to metrics computed from the widget's own size.
        this.metrics = metrics != null ? metrics : UiMetrics.of(width, height);
    }

    public void setLogsFolderHint(String logsFolderHint) {
        this.logsFolderHint = logsFolderHint != null ? logsFolderHint : "";
    }

    /**
     * Copies the entries into this widget's own list, and null simply empties it. Scroll is
     * clamped so that a shorter list does not leave the view past its end; e.g. 3 rows of 34 px in
     * a 60-pixel widget allow at most 42.
     */
    public void setFiles(List<LogCatalog.LogFile> list) {
        files.clear();
        if (list != null) {
            files.addAll(list);
        }
        scrollOffset = Math.min(scrollOffset, maxScroll());
    }

    public void setOnSelect(Consumer<LogCatalog.LogFile> onSelect) {
        this.onSelect = onSelect;
    }

    private int rowHeight() {
        return metrics.rowH;
    }

    /**
     * Total content height minus the visible height, or 0 when everything fits.
     */
    private int maxScroll() {
        return Math.max(0, files.size() * rowHeight() - height);
    }

    @Override
    protected void renderEcho(GuiGraphics context, int mouseX, int mouseY, float delta) {
        EchoUi.fillPanel(context, getX(), getY(), width, height);
        Font tr = Minecraft.getInstance().font;

        if (files.isEmpty()) {
            int cx = getX() + width / 2;
            int cy = getY() + height / 2;
            context.drawCenteredString(tr, Component.translatable("echoreload.logs.empty").getString(), cx, cy - 28, UiTheme.TEXT_MUTED);
            if (!logsFolderHint.isEmpty()) {
                // The path is limited to the widget width minus four pads, measured in pixels.
                int maxW = width - metrics.pad * 4;
                String path = truncateToWidth(tr, logsFolderHint, maxW);
                context.drawCenteredString(tr, path, cx, cy - 8, UiTheme.TEXT_DIM);
            }
            context.drawCenteredString(tr, Component.translatable("echoreload.logs.empty_hint").getString(), cx, cy + 12, UiTheme.TEXT_DIM);
            return;
        }

        // Clips rows that are partly scrolled out of the widget.
        context.enableScissor(getX(), getY(), getX() + width, getY() + height);
        int y = getY() + metrics.pad - (int) scrollOffset;
        int rowH = rowHeight();

        for (LogCatalog.LogFile file : files) {
            // Only rows that overlap the visible area are drawn, but y still advances for every
            // row so positions stay aligned with the click math.
            if (y + rowH >= getY() && y <= getY() + height) {
                boolean over = mouseX >= getX() + metrics.pad && mouseX < getX() + width - metrics.pad
                        && mouseY >= y && mouseY < y + rowH - 2;
                // Drawn 2 px shorter than the row stride to leave a gap; the hover test uses the
                // same shortened height. The config dot and severity marker are both off.
                EchoUi.drawModRow(context, tr, metrics, getX() + metrics.pad, y, width - metrics.pad * 2, rowH - 2,
                        file.displayName(), file.formattedTime(), file.subtitle(), false, false, false, null,
                        mouseX, mouseY);
                if (over) {
                    context.drawString(tr, "\ufffd", getX() + width - metrics.pad - 8, y + metrics.lineH, UiTheme.ACCENT);
                }
            }
            y += rowH;
        }

        context.disableScissor();
        if (maxScroll() > 0) {
            // Thumb size is the visible height as a percentage of the content height: height 100
            // with 5 rows of 40 px gives 50.
            EchoUi.drawScrollbar(context, getX() + width - 4, getY() + 2, height - 4,
                    scrollOffset / maxScroll(),
                    (int) (100.0 * height / (files.size() * rowHeight())));
        }
    }

    /**
     * Pixel-width truncation: drops trailing characters one at a time until the text fits the
     * space left after the ellipsis, always keeping at least one character.
     */
    private static String truncateToWidth(Font tr, String text, int maxWidth) {
        if (tr.width(text) <= maxWidth) {
            return text;
        }
        String ellipsis = "…";
        int budget = maxWidth - tr.width(ellipsis);
        if (budget <= 0) {
            return ellipsis;
        }
        String s = text;
        while (s.length() > 1 && tr.width(s) > budget) {
            s = s.substring(0, s.length() - 1);
        }
        return s + ellipsis;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0 && this.isMouseOver(mouseX, mouseY) && onSelect != null) {
            // Inverts the render layout: pad 8, rowH 34, scroll 0 and a click 50 px below the top
            // give (50-8)/34 = 1, the second row. Returns true only when an existing row is hit.
            int index = (int) ((mouseY - getY() + scrollOffset - metrics.pad) / rowHeight());
            if (index >= 0 && index < files.size()) {
                onSelect.accept(files.get(index));
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean echoMouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (this.isMouseOver(mouseX, mouseY) && maxScroll() > 0) {
            // Each wheel step moves 1.5 line heights, and positive scrollY scrolls toward the top;
            // the result is clamped to 0..maxScroll.
            scrollOffset = Math.max(0, Math.min(maxScroll(), scrollOffset - scrollY * metrics.lineH * 1.5));
            return true;
        }
        return false;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput builder) {
        this.defaultButtonNarrationText(builder);
    }
}
