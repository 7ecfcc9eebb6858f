// Stand-in for Minecraft's ErrorScreen (not the game's code): a title, a message and a button back
// to the title screen.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ErrorScreen extends Screen {
    private final Component message;

    public ErrorScreen(Component title, Component message) {
        super(title);
        this.message = message;
    }

    @Override
    protected void init() {
        // The label is a literal English string here, where Minecraft uses a translation key.
        addRenderableWidget(new Button(width / 2 - 100, 140, 200, 20, Component.literal("Back to Title Screen"),
                b -> minecraft.setScreen(new TitleScreen())));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawCenteredString(font, title, width / 2, 90, 0xFFFFFFFF);
        graphics.drawCenteredString(font, message, width / 2, 110, 0xFFFFFFFF);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
