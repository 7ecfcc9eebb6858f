// Stand-in for Minecraft's GuiGraphics (not the game's code): nothing is rendered; it records
// every string drawn with its position and colour. Text outside the scissor area is not drawn, and
// text whose middle row an opaque fill covers afterwards is gone, as on screen.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    public record DrawnText(String text, int x, int y, int color) {}

    private final List<DrawnText> drawn = new ArrayList<>();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public List<DrawnText> drawnText() {
        return drawn;
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        if ((color >>> 24) != 0xFF) {
            return;
        }
        // A string is covered when the fill holds its left end on its middle row (9-pixel font).
        drawn.removeIf(t -> visible(t.x(), t.y() + 4) && t.x() >= Math.min(x0, x1) && t.x() < Math.max(x0, x1)
                && t.y() + 4 >= Math.min(y0, y1) && t.y() + 4 < Math.max(y0, y1));
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text != null && !text.isEmpty() && visible(x, y)) {
            drawn.add(new DrawnText(text, x, y, color));
        }
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        scissors.push(new int[] {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE});
        drawString(font, text, mouseX + 12, mouseY - 12, 0xFFFFFFFF);
        scissors.pop();
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        int[] outer = scissors.peek();
        scissors.push(outer == null ? new int[] {x0, y0, x1, y1}
                : new int[] {Math.max(x0, outer[0]), Math.max(y0, outer[1]), Math.min(x1, outer[2]), Math.min(y1, outer[3])});
    }

    public void disableScissor() {
        scissors.pop();
    }

    private boolean visible(int x, int y) {
        int[] area = scissors.peek();
        return area == null || (x >= area[0] && x < area[2] && y >= area[1] && y < area[3]);
    }
}
