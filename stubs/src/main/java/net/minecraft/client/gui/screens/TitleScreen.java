// Stand-in for Minecraft's TitleScreen (not the game's code): the two buttons a player uses here,
// "Singleplayer" (leaves the menu, as when playing) and "Quit Game".
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Title Screen"));
    }

    @Override
    protected void init() {
        int top = height / 4 + 48;
        addRenderableWidget(new Button(width / 2 - 100, top, 200, 20, Component.literal("Singleplayer"),
                b -> minecraft.startPlaying()));
        addRenderableWidget(new Button(width / 2 - 100, top + 24, 200, 20, Component.literal("Quit Game"),
                b -> minecraft.stop()));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawString(font, "Minecraft " + minecraft.getVersion(), 2, height - 10, 0xFFFFFFFF);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
