/*
 * Lays out twelve tool buttons in a scrollable grid under a hint line and reports the index of a
 * clicked button to a callback. The grid has one column on narrow screens and two otherwise.
 * renderEcho, actionAt and contentHeight each recompute this layout from the same metrics, so a
 * change to one must be mirrored in the others. Button order follows TOOL_LABEL_KEYS and the
 * ACTION constants, and tooltipAt builds each tooltip key from the label key.
 */
package com.echo.ui;

import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** Tool action grid with tooltips. */
public class ToolsPanelWidget extends EchoClickableWidget {
    private UiMetrics metrics = UiMetrics.of(400, 240);
    /**
     * Receives the ACTION index of a clicked button.
     */
    private final IntConsumer onToolAction;
    private double scrollOffset;

    /**
     * Each value is a position in TOOL_LABEL_KEYS and in the grid, which fills row by row.
     */
    public static final int ACTION_DIAGNOSTICS = 0;
    public static final int ACTION_ENV = 1;
    public static final int ACTION_VIEW_LOGS = 2;
    public static final int ACTION_VIEW_CRASH = 3;
    public static final int ACTION_EXPORT_JSON = 4;
    public static final int ACTION_MOD_LIST = 5;
    public static final int ACTION_OPEN_MODS = 6;
    public static final int ACTION_OPEN_CONFIG = 7;
    public static final int ACTION_OPEN_LOGS_FOLDER = 8;
    public static final int ACTION_TOGGLE_DEBUG = 9;
    public static final int ACTION_TOGGLE_RESTART = 10;
    public static final int ACTION_TOGGLE_LEGACY_CLEANUP = 11;
    /**
     * Must equal the length of TOOL_LABEL_KEYS, since hit-testing and content height use this
     * count while rendering uses the array length.
     */
    private static final int ACTION_COUNT = 12;

    public ToolsPanelWidget(int x, int y, int width, int height, IntConsumer onToolAction) {
        super(x, y, width, height, Component.empty());
        this.onToolAction = onToolAction;
    }

    public void setMetrics(UiMetrics metrics) {
        this.metrics = metrics != null ? metrics : UiMetrics.of(width, height);
    }

    /**
     * Order matches the ACTION constants; each key with .tooltip appended names that button's
     * tooltip.
     */
    private static final String[] TOOL_LABEL_KEYS = {
            "echoreload.tools.diagnostics", "echoreload.tools.environment",
            "echoreload.tools.view_logs", "echoreload.tools.view_crash",
            "echoreload.tools.export_json", "echoreload.tools.copy_simple",
            "echoreload.tools.open_mods", "echoreload.tools.open_config",
            "echoreload.tools.open_logs", "echoreload.tools.toggle_debug",
            "echoreload.tools.toggle_restart", "echoreload.tools.toggle_legacy_cleanup"
    };

    private int headerHeight() {
        return metrics.pad + metrics.lineH + metrics.gap;
    }

    /**
     * Screen y of the first button row before scrolling.
     */
    private int buttonAreaTop() {
        return getY() + headerHeight();
    }

    @Override
    protected void renderEcho(GuiGraphics context, int mouseX, int mouseY, float delta) {
        EchoUi.fillPanel(context, getX(), getY(), width, height);
        Font tr = Minecraft.getInstance().font;

        int cols = metrics.narrow ? 1 : 2;
        // Splits the inner width into equal columns with one gap between neighbours; width 200,
        // pad 7 and gap 6 give (200 - 14 - 6) / 2 = 90.
        int btnW = (width - metrics.pad * 2 - metrics.gap * (cols - 1)) / cols;
        int btnH = metrics.btnSmallH;
        int gap = metrics.gap;

        String[] labels = toolLabels();

        context.enableScissor(getX(), getY(), getX() + width, getY() + height);
        int hintY = getY() + metrics.pad - (int) scrollOffset;
        if (hintY + metrics.lineH >= getY() && hintY < getY() + height) {
            context.drawString(tr, Component.translatable("echoreload.tools.hint").getString(),
                    getX() + metrics.pad, hintY, UiTheme.TEXT_MUTED);
        }

        int startY = buttonAreaTop() - (int) scrollOffset;
        int hoveredAction = -1;
        for (int i = 0; i < labels.length; i++) {
            // Buttons fill row by row, so with two columns index 5 lands in column 1 of row 2.
            int col = i % cols;
            int row = i / cols;
            int bx = getX() + metrics.pad + col * (btnW + gap);
            int by = startY + row * (btnH + gap);
            // Buttons lying fully outside the panel are neither drawn nor hover-tested.
            if (by + btnH < getY() || by > getY() + height) {
                continue;
            }
            boolean hover = mouseX >= bx && mouseX < bx + btnW && mouseY >= by && mouseY < by + btnH;
            if (hover) {
                hoveredAction = i;
            }
            // Twelve pixels of the button width are left out of the text budget, and charsForWidth
            // still allows at least 12 characters.
            String label = truncate(labels[i], metrics.charsForWidth(btnW - 12));
            EchoUi.drawToolStyleButton(context, tr, bx, by, btnW, btnH, label, hover, true, false);
        }
        context.disableScissor();

        if (maxScroll() > 0) {
            EchoUi.drawScrollbar(context, getX() + width - 4, getY() + 4, height - 8,
                    scrollOffset / maxScroll(), (int) (100.0 * height / contentHeight()));
        }
    }

    private String[] toolLabels() {
        String[] labels = new String[TOOL_LABEL_KEYS.length];
        for (int i = 0; i < TOOL_LABEL_KEYS.length; i++) {
            labels[i] = Component.translatable(TOOL_LABEL_KEYS[i]).getString();
        }
        return labels;
    }

    private static String truncate(String s, int max) {
        if (s.length() <= max) {
            return s;
        }
        return s.substring(0, Math.max(0, max - 1)) + "…";
    }

    private int contentHeight() {
        int cols = metrics.narrow ? 1 : 2;
        // Ceiling division: twelve actions make 6 rows in two columns, or 12 in one.
        int rows = (ACTION_COUNT + cols - 1) / cols;
        // With the default metrics and two columns this is 21 + 6 * (15 + 6) + 7 = 154 pixels, so
        // a 120-pixel panel can scroll 34.
        return headerHeight() + rows * (metrics.btnSmallH + metrics.gap) + metrics.pad;
    }

    private int maxScroll() {
        return Math.max(0, contentHeight() - height);
    }

    /**
     * Returns the tooltip of the button under the pointer, or null when the pointer is outside the
     * widget, on the hint or between buttons.
     */
    public Component tooltipAt(double mouseX, double mouseY) {
        if (!isMouseOver(mouseX, mouseY)) {
            return null;
        }
        int action = actionAt(mouseX, mouseY);
        if (action < 0) {
            return null;
        }
        return Component.translatable(TOOL_LABEL_KEYS[action] + ".tooltip");
    }

    /**
     * Repeats the grid layout of renderEcho without its visibility check. Callers test isMouseOver
     * first, so buttons scrolled out of view cannot match.
     */
    private int actionAt(double mouseX, double mouseY) {
        int cols = metrics.narrow ? 1 : 2;
        int btnW = (width - metrics.pad * 2 - metrics.gap * (cols - 1)) / cols;
        int btnH = metrics.btnSmallH;
        int gap = metrics.gap;
        int startY = buttonAreaTop() - (int) scrollOffset;
        for (int i = 0; i < ACTION_COUNT; i++) {
            int col = i % cols;
            int row = i / cols;
            int bx = getX() + metrics.pad + col * (btnW + gap);
            int by = startY + row * (btnH + gap);
            if (mouseX >= bx && mouseX < bx + btnW && mouseY >= by && mouseY < by + btnH) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks inside the widget are handled; a click on the hint or between buttons
        // is not consumed.
        if (button != 0 || !isMouseOver(mouseX, mouseY)) {
            return false;
        }
        int index = actionAt(mouseX, mouseY);
        if (index >= 0) {
            onToolAction.accept(index);
            return true;
        }
        return false;
    }

    @Override
    protected boolean echoMouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (isMouseOver(mouseX, mouseY)) {
            // Consumes the wheel whenever the pointer is over the panel, even when nothing
            // overflows; each notch moves 12 pixels, clamped to 0..maxScroll.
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
