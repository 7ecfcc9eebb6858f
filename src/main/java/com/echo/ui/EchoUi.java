/*
 * Stateless static helpers that paint the EchoReload look using GuiGraphics fills and shadowed
 * text: panels, borders, buttons, header and footer bars, scrollbars, dropdowns and list rows,
 * each coloured from UiTheme constants. Callers pass the rectangle and state flags on every frame,
 * and nothing is stored between calls. Layout-aware helpers take their sizes from a UiMetrics
 * instance, not from the deprecated constants. drawBorder supplies the outline for several of the
 * shapes, and truncate keeps row text within a character budget derived from the metrics.
 */
package com.echo.ui;

import com.echo.core.ModIssue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Shared drawing primitives for EchoReload screens (Echo-style panels and widgets).
 */
public final class EchoUi {
    /**
     * Fixed pixel sizes kept next to UiMetrics; the drawing methods here take their sizes from
     * UiMetrics or from their arguments, not from these constants.
     */
    @Deprecated
    public static final int ROW_HEIGHT = 34;
    @Deprecated
    public static final int TAB_H = 18;
    @Deprecated
    public static final int FIELD_ROW = 24;
    @Deprecated
    public static final int HEADER_H = 40;
    @Deprecated
    public static final int FOOTER_H = 34;
    @Deprecated
    public static final int SIDEBAR_W = 200;
    @Deprecated
    public static final int PAD = 8;

    /**
     * Static helpers only, so the class cannot be instantiated.
     */
    private EchoUi() {}

    /**
     * Fills with the panel colour and then draws the border, so the outline sits over the outer
     * pixels of the fill.
     */
    public static void fillPanel(GuiGraphics ctx, int x, int y, int w, int h) {
        ctx.fill(x, y, x + w, y + h, UiTheme.PANEL);
        drawBorder(ctx, x, y, w, h, UiTheme.BORDER);
    }

    /** Solid fill of the given rectangle; does nothing for an empty size. */
    public static void fillOpaque(GuiGraphics ctx, int x, int y, int w, int h, int argb) {
        if (w <= 0 || h <= 0) {
            return;
        }
        ctx.fill(x, y, x + w, y + h, argb);
        ctx.fill(x, y, x + w, y + h, argb);
    }

    /**
     * Raised panel: elevated background, a 2-pixel accent strip across the top, then the border
     * last, so its top row covers the first row of the accent strip.
     */
    public static void fillPanelAccent(GuiGraphics ctx, int x, int y, int w, int h) {
        ctx.fill(x, y, x + w, y + h, UiTheme.PANEL_ELEVATED);
        ctx.fill(x, y, x + w, y + 2, UiTheme.ACCENT);
        drawBorder(ctx, x, y, w, h, UiTheme.BORDER);
    }

    /** Square one-pixel outline frame. */
    public static void drawBorder(GuiGraphics ctx, int x, int y, int w, int h, int color) {
        // Four 1-pixel strips (top, bottom, left, right) using exclusive end coordinates, so a
        // 10x10 box at (0,0) colours rows 0 and 9 and columns 0 and 9; the corners are painted
        // twice.
        ctx.fill(x, y, x + w, y + 1, color);
        ctx.fill(x, y + h - 1, x + w, y + h, color);
        ctx.fill(x, y, x + 1, y + h, color);
        ctx.fill(x + w - 1, y, x + w, y + h, color);
    }

    /** Small square control with a centred icon. */
    public static void drawIconButton(GuiGraphics ctx, Font tr, int x, int y, int w, int h,
            String label, boolean hovered, boolean enabled, boolean active) {
        int bg;
        int border;
        int text;
        // Disabled takes precedence; an enabled control that is neither active nor hovered gets
        // the dim-accent style, and active or hovered share the highlighted style.
        if (!enabled) {
            bg = UiTheme.INPUT;
            border = UiTheme.BORDER;
            text = UiTheme.TEXT_MUTED;
        } else if (!active && !hovered) {
            bg = UiTheme.INPUT;
            border = UiTheme.ACCENT_DIM;
            text = UiTheme.WARNING;
        } else {
            bg = UiTheme.TAB_ACTIVE;
            border = UiTheme.ACCENT;
            text = UiTheme.ERROR;
        }
        ctx.fill(x, y, x + w, y + h, bg);
        drawBorder(ctx, x, y, w, h, border);
        if (label != null && !label.isEmpty()) {
            int textW = tr.width(label);
            // Centres the label assuming 8-pixel-tall text: for w=20 and a 6-pixel label, textX =
            // x+7; for h=18, textY = y+5. A label wider than the button starts left of x.
            int textX = x + (w - textW) / 2;
            int textY = y + (h - 8) / 2;
            ctx.drawString(tr, label, textX, textY, text, true);
        }
    }

    /** Square filled tool button. */
    public static void drawToolStyleButton(GuiGraphics ctx, Font tr, int x, int y, int w, int h,
            String label, boolean hovered, boolean enabled, boolean active) {
        int bg;
        int border;
        int text;
        // Disabled is still checked first, but here active outranks hovered, and every enabled
        // state uses the primary text colour.
        if (!enabled) {
            bg = UiTheme.INPUT;
            border = UiTheme.BORDER;
            text = UiTheme.TEXT_MUTED;
        } else if (active) {
            bg = UiTheme.TAB_ACTIVE;
            border = UiTheme.ACCENT;
            text = UiTheme.TEXT_PRIMARY;
        } else if (hovered) {
            bg = UiTheme.INPUT_HOVER;
            border = UiTheme.ACCENT_DIM;
            text = UiTheme.TEXT_PRIMARY;
        } else {
            bg = UiTheme.INPUT;
            border = UiTheme.BORDER;
            text = UiTheme.TEXT_PRIMARY;
        }
        ctx.fill(x, y, x + w, y + h, bg);
        drawBorder(ctx, x, y, w, h, border);
        if (label != null && !label.isEmpty()) {
            int textW = tr.width(label);
            // Offsets are clamped to at least 6 px across and 2 px down, so an oversized label
            // starts inside the border; e.g. w=40 with a 60-pixel label gives textX = x+6.
            int textX = x + Math.max(6, (w - textW) / 2);
            int textY = y + Math.max(2, (h - 8) / 2);
            ctx.drawString(tr, label, textX, textY, text, true);
        }
    }

    /**
     * String convenience overload; an empty subtitle becomes Component.empty(), which the
     * Component overload then skips.
     */
    public static void drawHeader(GuiGraphics ctx, Font tr, UiMetrics m, String title, String subtitle) {
        drawHeader(ctx, tr, m, Component.literal(title), subtitle.isEmpty() ? Component.empty() : Component.literal(subtitle));
    }

    /**
     * Full-width band from y=0 to headerH, whose last two rows are an accent line. Compact mode
     * raises the title to y 8 and hides the subtitle; otherwise the subtitle sits 11 px below the
     * title.
     */
    public static void drawHeader(GuiGraphics ctx, Font tr, UiMetrics m, Component title, Component subtitle) {
        ctx.fill(0, 0, m.screenW, m.headerH, UiTheme.HEADER);
        ctx.fill(0, m.headerH - 2, m.screenW, m.headerH, UiTheme.ACCENT);
        int titleY = m.compact ? 8 : 10;
        ctx.drawString(tr, title, m.pad, titleY, UiTheme.TEXT_PRIMARY, true);
        if (subtitle != null && !subtitle.getString().isEmpty() && !m.compact) {
            ctx.drawString(tr, subtitle, m.pad, titleY + 11, UiTheme.TEXT_MUTED, true);
        }
    }

    public static void drawFooter(GuiGraphics ctx, UiMetrics m) {
        // The footer covers the bottom footerH pixels, and a 1-pixel border line marks its top
        // edge.
        int y = m.screenH - m.footerH;
        ctx.fill(0, y, m.screenW, m.screenH, UiTheme.FOOTER);
        ctx.fill(0, y, m.screenW, y + 1, UiTheme.BORDER);
    }

    /**
     * 3-pixel-wide track. thumbRatio is a percentage of the track height and scrollRatio a 0..1
     * position: h=100, thumbRatio=25 gives a 25-pixel thumb, and scrollRatio 0.5 places it at
     * y+37. The thumb is never shorter than 8 px.
     */
    public static void drawScrollbar(GuiGraphics ctx, int x, int y, int h, double scrollRatio, int thumbRatio) {
        ctx.fill(x, y, x + 3, y + h, UiTheme.SCROLL_TRACK);
        int thumbH = Math.max(8, h * thumbRatio / 100);
        int thumbY = y + (int) ((h - thumbH) * scrollRatio);
        ctx.fill(x, thumbY, x + 3, thumbY + thumbH, UiTheme.ACCENT_DIM);
    }

    public static void drawBooleanDropdown(GuiGraphics ctx, Font tr, int x, int y, int w, int h,
            boolean value, boolean hovered, boolean open) {
        // Maps the flag to the fixed labels "True" and "False".
        drawBooleanDropdown(ctx, tr, x, y, w, h, value ? "True" : "False", hovered, open);
    }

    /** Dropdown button showing an explicit label (e.g. True, False). */
    public static void drawBooleanDropdown(GuiGraphics ctx, Font tr, int x, int y, int w, int h,
            String displayValue, boolean hovered, boolean open) {
        // Open outranks hovered for the background, and the border turns accent only while open;
        // the arrow glyph sits 10 px from the right edge and points up while open.
        int bg = open ? UiTheme.INPUT_FOCUS : (hovered ? UiTheme.INPUT_HOVER : UiTheme.INPUT);
        ctx.fill(x, y, x + w, y + h, bg);
        drawBorder(ctx, x, y, w, h, open ? UiTheme.ACCENT : UiTheme.BORDER);
        int textY = y + Math.max(2, (h - 8) / 2);
        ctx.drawString(tr, displayValue, x + 6, textY, UiTheme.TEXT_PRIMARY, true);
        ctx.drawString(tr, open ? "▴" : "▾", x + w - 10, textY, UiTheme.TEXT_MUTED, true);
    }

    /**
     * Row background is selected, then hovered, then plain; selected rows get a 2-pixel accent bar
     * on the left, and the bottom pixel row is left unfilled as a gap. Text is cut to
     * m.charsForWidth(rowW - 24) characters, keeping room on the right for the status markers.
     */
    public static void drawModRow(GuiGraphics ctx, Font tr, UiMetrics m, int x, int y, int rowW, int rowH,
            String line1, String line2, String line3, boolean showCfgDot, boolean selected,
            boolean loaded, ModIssue.Severity severity, int mouseX, int mouseY) {
        // Hover uses half-open bounds, so the pixel at x + rowW belongs to the next row or area.
        boolean over = mouseX >= x && mouseX < x + rowW && mouseY >= y && mouseY < y + rowH;
        int bg = selected ? UiTheme.ROW_SELECTED : (over ? UiTheme.ROW_HOVER : UiTheme.ROW);
        ctx.fill(x, y, x + rowW, y + rowH - 1, bg);
        if (selected) {
            ctx.fill(x, y, x + 2, y + rowH - 1, UiTheme.ACCENT);
        }
        int maxChars = m.charsForWidth(rowW - 24);
        int ty = y + 4;
        ctx.drawString(tr, truncate(line1, maxChars), x + 6, ty, UiTheme.TEXT_PRIMARY, true);
        ty += m.lineH;
        ctx.drawString(tr, truncate(line2, maxChars), x + 6, ty, UiTheme.TEXT_MUTED, true);
        // The third line is drawn only outside compact mode, when it is non-empty and the row is
        // taller than m.rowH - 6, so shortened rows drop it.
        if (!m.compact && line3 != null && !line3.isEmpty() && rowH > m.rowH - 6) {
            ty += m.lineH;
            ctx.drawString(tr, truncate(line3, maxChars), x + 6, ty, UiTheme.TEXT_DIM, true);
        }
        // Markers stack leftwards from 6 px inside the right edge: a 5x5 severity square near the
        // top, then, 8 px further left, a 4x4 config dot centred vertically. Without a severity
        // the dot takes the rightmost slot.
        int statusX = x + rowW - 6;
        if (severity != null) {
            // ERROR and WARNING have their own colours; any other severity falls through to INFO.
            int statusColor = severity == ModIssue.Severity.ERROR
                    ? UiTheme.ERROR
                    : severity == ModIssue.Severity.WARNING
                            ? UiTheme.WARNING
                            : UiTheme.INFO;
            ctx.fill(statusX - 5, y + 5, statusX, y + 10, statusColor);
            statusX -= 8;
        }
        if (showCfgDot) {
            int dotColor = loaded ? UiTheme.ACCENT : UiTheme.TEXT_MUTED;
            ctx.fill(statusX - 4, y + rowH / 2 - 2, statusX, y + rowH / 2 + 2, dotColor);
        }
    }

    /**
     * Public access to the same character-count truncation used for row text.
     */
    public static String truncateText(String s, int max) {
        return truncate(s, max);
    }

    /**
     * Counts characters, not pixels. It keeps max-1 characters plus an ellipsis, so "abcdef" with
     * max 4 becomes "abc…"; max 1 or less yields the ellipsis alone.
     */
    private static String truncate(String s, int max) {
        if (s.length() <= max) {
            return s;
        }
        return s.substring(0, Math.max(0, max - 1)) + "…";
    }
}
