/*
 * Derives layout sizes from the screen size by comparing it with a 427 by 240 reference. Width and
 * height factors are clamped separately, and the smaller of the two drives most sizes, with floors
 * that keep small screens usable. The constructor computes every field once, and the methods
 * combine them into positions and widths for the header, tabs, toolbars, body, sidebar and footer.
 */
package com.echo.ui;

import net.minecraft.util.Mth;

/** Screen-relative metrics so EchoReload UI scales cleanly at any size. */
public final class UiMetrics {
    private static final float REF_W = 427f;
    private static final float REF_H = 240f;

    public final int screenW;
    public final int screenH;
    public final float scaleW;
    public final float scaleH;
    public final float scale;

    public final int pad;
    public final int gap;
    public final int headerH;
    public final int footerH;
    public final int tabH;
    public final int toolbarH;
    public final int rowH;
    public final int fieldRow;
    public final int lineH;
    public final int btnH;
    public final int btnSmallH;
    public final int inputH;
    public final int sidebarW;
    public final int configSidebarW;
    public final int minMainW;
    public final boolean narrow;
    public final boolean compact;

    private UiMetrics(int screenW, int screenH) {
        this.screenW = screenW;
        this.screenH = screenH;
        this.scaleW = Mth.clamp(screenW / REF_W, 0.60f, 1.40f);
        this.scaleH = Mth.clamp(screenH / REF_H, 0.60f, 1.25f);
        // At 854 by 480 both factors reach their caps of 1.40 and 1.25, so scale is 1.25.
        this.scale = Math.min(scaleW, scaleH);
        // Narrow means under 380 pixels wide; compact also covers any screen under 220 pixels
        // high.
        this.narrow = screenW < 380;
        this.compact = screenH < 220 || narrow;

        // At scale 1.25 this gives pad 10, gap round(7.5) = 8 and lineH round(11.25) = 11.
        this.pad = Math.max(4, Math.round(8 * scale));
        this.gap = Math.max(3, Math.round(6 * scale));
        this.headerH = Math.max(32, Math.round(40 * scaleH));
        this.footerH = Math.max(28, Math.round(34 * scaleH));
        this.tabH = Math.max(16, Math.round(18 * scale));
        this.toolbarH = Math.max(16, Math.round(20 * scale));
        this.rowH = compact ? Math.max(24, Math.round(28 * scale)) : Math.max(28, Math.round(34 * scale));
        this.fieldRow = Math.max(22, Math.round(24 * scale));
        this.lineH = Math.max(8, Math.round(9 * scale));
        this.btnH = Math.max(18, Math.round(20 * scale));
        this.btnSmallH = Math.max(14, Math.round(16 * scale));
        this.inputH = Math.max(14, Math.round(16 * scale));

        // Largest sidebar that still leaves room for the padding, a gap and a scaled main area of
        // at least 100 pixels; at 854 wide this is 854 - 20 - 8 - 168 = 658, so the 30% target of
        // 256 stands.
        int maxSidebar = screenW - pad * 2 - gap - Math.max(100, Math.round(120 * scaleW));
        int minSidebar = 100;
        this.sidebarW = Mth.clamp(
                Math.round(screenW * (narrow ? 0.42f : 0.30f)),
                minSidebar,
                maxSidebar
        );
        this.configSidebarW = Mth.clamp(
                Math.round(screenW * (narrow ? 0.26f : 0.20f)),
                88,
                148
        );
        this.minMainW = Math.max(80, Math.round(100 * scaleW));
    }

    public static UiMetrics of(int width, int height) {
        // Sizes below 1 are raised to 1 before any factor is derived.
        return new UiMetrics(Math.max(1, width), Math.max(1, height));
    }

    public int tabWidth(int tabCount) {
        // Shares the inner width, less one gap between neighbouring tabs, evenly; no tab gets
        // narrower than 48 pixels, even if the row then overflows.
        int available = screenW - pad * 2 - gap * (tabCount - 1);
        return Math.max(48, available / tabCount);
    }

    public int bodyTop() {
        return headerH + gap + tabH + gap + toolbarH + gap;
    }

    public int bodyBottom() {
        return screenH - footerH - gap;
    }

    public int bodyHeight() {
        return Math.max(20, bodyBottom() - bodyTop());
    }

    public int footerY() {
        return screenH - footerH + Math.max(2, gap / 2);
    }

    public int toolbarY() {
        return headerH + gap + tabH + gap;
    }

    public int simpleToolbarY() {
        return headerH + gap;
    }

    public int subToolbarY() {
        return simpleToolbarY() + toolbarH + gap;
    }

    public int simpleBodyTop() {
        // Capped so the body keeps at least 20 pixels above its bottom edge on short screens.
        return Math.min(subToolbarY() + toolbarH + gap, simpleBodyBottom() - 20);
    }

    public int simpleBodyBottom() {
        return screenH - footerH - gap;
    }

    public int simpleBodyHeight() {
        return Math.max(20, simpleBodyBottom() - simpleBodyTop());
    }

    public int singleToolbarBodyTop() {
        return simpleToolbarY() + toolbarH + gap;
    }

    public int singleToolbarBodyHeight() {
        return Math.max(20, simpleBodyBottom() - singleToolbarBodyTop());
    }

    public int sidebarWidth(boolean wideList) {
        if (!wideList) {
            return sidebarW;
        }
        int w = Math.round(screenW * (narrow ? 0.55f : 0.38f));
        // A wide list takes 38% of the width, or 55% when narrow, but at least 120 pixels and
        // never so much that less than minMainW is left for the main area.
        return Mth.clamp(w, 120, screenW - pad * 2 - gap - minMainW);
    }

    public int mainX(int sidebarWidth) {
        return pad + sidebarWidth + gap;
    }

    public int mainWidth(int sidebarWidth) {
        return Math.max(minMainW, screenW - mainX(sidebarWidth) - pad);
    }

    public int charsForWidth(int pixelWidth) {
        // Assumes one character per round(6 * scale) pixels, at least 5, and returns at least 12;
        // 186 pixels at the default 400 by 240 metrics give 186 / 6 = 31.
        return Math.max(12, pixelWidth / Math.max(5, Math.round(6 * scale)));
    }

    public int analysisPanelWidth() {
        if (narrow) {
            return screenW - pad * 2;
        }
        return Mth.clamp(Math.round(screenW * 0.32f), 120, Math.round(screenW * 0.40f));
    }
}
