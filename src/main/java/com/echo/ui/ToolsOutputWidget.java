/*
 * Shows either scrollable tool output text or a two-button menu for choosing how a mod list is
 * copied. Each show method switches the mode, clears the text and returns to the top. Rendering,
 * content height and clicks all branch on the menu flag. renderModListMenu and menuButtonAt each
 * compute the button positions, so both must place the buttons at the same offsets. A click on a
 * menu button passes CHOICE_FULL_LIST or CHOICE_SIMPLE_LIST to the callback given at construction.
 */
package com.echo.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** Scrollable tool output; can show a mod list copy submenu instead of text. */
public class ToolsOutputWidget extends EchoClickableWidget {
    /**
     * Indices passed to the mod list callback; menuButtonAt returns one of them, or -1 for no
     * button.
     */
    public static final int CHOICE_FULL_LIST = 0;
    public static final int CHOICE_SIMPLE_LIST = 1;

    private UiMetrics metrics = UiMetrics.of(400, 240);
    /**
     * Receives the chosen menu index; when null, clicks on the menu are not consumed.
     */
    private final IntConsumer onModListChoice;
    /**
     * True while the copy menu is shown in place of the text lines.
     */
    private boolean modListMenu;
    private final List<Component> lines = new ArrayList<>();
    private double scrollOffset;

    public ToolsOutputWidget(int x, int y, int width, int height, IntConsumer onModListChoice) {
        super(x, y, width, height, Component.empty());
        this.onModListChoice = onModListChoice;
    }

    public void setMetrics(UiMetrics metrics) {
        this.metrics = metrics != null ? metrics : UiMetrics.of(width, height);
    }

    public void showText(List<String> textLines) {
        modListMenu = false;
        lines.clear();
        if (textLines != null) {
            for (String line : textLines) {
                lines.add(Component.literal(line));
            }
        }
        scrollOffset = 0;
    }

    public void showTextLines(List<Component> textLines) {
        modListMenu = false;
        lines.clear();
        if (textLines != null) {
            lines.addAll(textLines);
        }
        scrollOffset = 0;
    }

    public void showModListMenu() {
        modListMenu = true;
        lines.clear();
        scrollOffset = 0;
    }

    /**
     * Title row above the buttons: top padding, one text line and a gap.
     */
    private int menuHeaderHeight() {
        return metrics.pad + metrics.lineH + metrics.gap;
    }

    private int menuButtonHeight() {
        return metrics.btnSmallH;
    }

    private int menuContentHeight() {
        // With the default metrics (pad 7, lineH 8, gap 6, btnSmallH 15) this is 21 + (15 + 6) * 2
        // + 7 = 70 pixels.
        return menuHeaderHeight() + (menuButtonHeight() + metrics.gap) * 2 + metrics.pad;
    }

    private int textContentHeight() {
        return Math.max(1, lines.size()) * metrics.lineH + metrics.pad * 2;
    }

    private int contentHeight() {
        return modListMenu ? menuContentHeight() : textContentHeight();
    }

    private int maxScroll() {
        return Math.max(0, contentHeight() - height);
    }

    @Override
    protected void renderEcho(GuiGraphics context, int mouseX, int mouseY, float delta) {
        EchoUi.fillPanel(context, getX(), getY(), width, height);
        Font tr = Minecraft.getInstance().font;
        context.enableScissor(getX(), getY(), getX() + width, getY() + height);
        if (modListMenu) {
            renderModListMenu(context, tr, mouseX, mouseY);
        } else {
            renderText(context, tr);
        }
        context.disableScissor();
        // Drawn after the scissor is disabled, so the bar is not clipped, and only when content
        // overflows.
        if (maxScroll() > 0) {
            EchoUi.drawScrollbar(context, getX() + width - 5, getY() + 2, height - 4,
                    scrollOffset / maxScroll(), (int) (100.0 * height / contentHeight()));
        }
    }

    private void renderModListMenu(GuiGraphics context, Font tr, int mouseX, int mouseY) {
        int x = getX() + metrics.pad;
        int w = width - metrics.pad * 2;
        int btnH = menuButtonHeight();
        int gap = metrics.gap;
        int y = getY() + metrics.pad - (int) scrollOffset;

        String title = Component.translatable("echoreload.tools.mod_list.menu").getString();
        if (y + metrics.lineH >= getY() && y < getY() + height) {
            context.drawString(tr, title, x, y, UiTheme.TEXT_MUTED, true);
        }
        // Adding the header height minus the padding lands on getY() + menuHeaderHeight() -
        // scroll, the same top that menuButtonAt tests against.
        y += menuHeaderHeight() - metrics.pad;

        String fullLabel = Component.translatable("echoreload.tools.mod_list.copy_full").getString();
        String simpleLabel = Component.translatable("echoreload.tools.mod_list.copy_simple").getString();
        y = drawMenuButton(context, tr, mouseX, mouseY, x, y, w, btnH, fullLabel);
        y += gap;
        drawMenuButton(context, tr, mouseX, mouseY, x, y, w, btnH, simpleLabel);
    }

    private int drawMenuButton(GuiGraphics context, Font tr, int mouseX, int mouseY,
                               int x, int y, int w, int h, String label) {
        // A button lying fully outside the panel is not drawn; hover is tested against its
        // scrolled position.
        if (y + h >= getY() && y <= getY() + height) {
            boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
            EchoUi.drawToolStyleButton(context, tr, x, y, w, h, label, hover, true, false);
        }
        // Advance even when hidden so following buttons keep their place
        return y + h;
    }

    private void renderText(GuiGraphics context, Font tr) {
        int y = getY() + metrics.pad - (int) scrollOffset;
        int maxChars = metrics.charsForWidth(width - metrics.pad * 2);
        for (Component line : lines) {
            // Rows outside the visible band only advance y.
            if (y + metrics.lineH >= getY() && y <= getY() + height) {
                String plain = line.getString();
                // Only the ERROR and WARN prefixes, indented or not, and "?" select a colour here;
                // bracketed tags are not checked.
                int color = plain.stripLeading().startsWith("ERROR") || plain.contains("?")
                        ? UiTheme.ERROR
                        : plain.stripLeading().startsWith("WARN")
                        ? UiTheme.WARNING
                        : UiTheme.TEXT_PRIMARY;
                context.drawString(tr, Component.literal(truncate(plain, maxChars)),
                        getX() + metrics.pad, y, color);
            }
            y += metrics.lineH;
        }
    }

    /**
     * Hit-tests the two menu buttons at their scrolled positions. The first starts at the header
     * bottom, and the second sits one button height and one gap lower. The gap between them and
     * every other point yield -1.
     */
    private int menuButtonAt(double mouseX, double mouseY) {
        int x = getX() + metrics.pad;
        int w = width - metrics.pad * 2;
        int btnH = menuButtonHeight();
        int gap = metrics.gap;
        int y = getY() + menuHeaderHeight() - (int) scrollOffset;
        if (mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + btnH) {
            return CHOICE_FULL_LIST;
        }
        y += btnH + gap;
        if (mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + btnH) {
            return CHOICE_SIMPLE_LIST;
        }
        return -1;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks inside the widget while the menu is open are handled; in text mode
        // clicks always fall through.
        if (button != 0 || !isMouseOver(mouseX, mouseY) || !modListMenu) {
            return false;
        }
        int choice = menuButtonAt(mouseX, mouseY);
        if (choice >= 0 && onModListChoice != null) {
            onModListChoice.accept(choice);
            return true;
        }
        return false;
    }

    @Override
    protected boolean echoMouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // The wheel event is consumed only when there is overflow to scroll, so otherwise it
        // passes on to other handlers. Each notch moves 12 pixels, clamped to 0..maxScroll.
        if (isMouseOver(mouseX, mouseY) && maxScroll() > 0) {
            scrollOffset = Math.max(0, Math.min(maxScroll(), scrollOffset - verticalAmount * 12));
            return true;
        }
        return false;
    }

    private static String truncate(String s, int maxChars) {
        if (s.length() <= maxChars) {
            return s;
        }
        // Keeps maxChars - 1 characters plus an ellipsis; with maxChars 12, a 20-character line
        // becomes 11 characters and the ellipsis.
        return s.substring(0, Math.max(0, maxChars - 1)) + "…";
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput builder) {
        this.defaultButtonNarrationText(builder);
    }
}
