/*
 * Extends the title screen. After init it adds a button that opens the mod hub just below the
 * lowest button on screen, and if HubReturnTracker holds a pending state it starts the reload
 * progress overlay, then on the client's task queue reopens the hub with that state and clears the
 * overlay. After each render it draws deferred tooltips and the overlay on top.
 */
package com.echo.mixin;

import com.echo.core.HubReturnTracker;
import com.echo.platform.ScreenWidgets;
import com.echo.ui.EchoButtonWidget;
import com.echo.ui.EchoTooltipScreen;
import com.echo.ui.ModHubScreen;
import com.echo.ui.ReloadProgressOverlay;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds the Echo Reload button to the title screen and kicks off progress overlays when returning to the hub.
 */
@Mixin(TitleScreen.class)
public class TitleScreenMixin {
    private static final int BUTTON_WIDTH = 200;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_GAP = 4;

    /**
     * Adds the main entry button and schedules the reload progress overlay if a hub return is pending.
     */
    @Inject(method = "init", at = @At("RETURN"))
    private void echoreload$onInit(CallbackInfo ci) {
        Minecraft client = Minecraft.getInstance();
        TitleScreen self = (TitleScreen) (Object) this;
        int centerX = self.width / 2;
        int y = echoButtonY(self);

        // The x offset of 100 is half of BUTTON_WIDTH, which centers the 200-wide button on the
        // screen.
        ScreenWidgets.add(self, EchoButtonWidget.styledBuilder(
                Component.translatable("echoreload.button.echo_reload"),
                button -> client.setScreen(new ModHubScreen(self)))
                .dimensions(centerX - 100, y, BUTTON_WIDTH, BUTTON_HEIGHT)
                .build());

        // The state is consumed on init, and the screen switch is queued with client.execute so it
        // runs after init returns, not inside it.
        HubReturnTracker.consume().ifPresent(state -> {
            ReloadProgressOverlay.begin();
            client.execute(() -> {
                client.setScreen(new ModHubScreen(self, state));
                ReloadProgressOverlay.clear();
            });
        });
    }

    private static int echoButtonY(Screen screen) {
        // Estimated bottom of the vanilla options row: on a 240-high screen, 60 + 48 + 72 + 36 +
        // 20 = 236.
        int vanillaOptionsBottom = screen.height / 4 + 48 + 72 + 36 + 20;
        int bottom = vanillaOptionsBottom;
        // Any Button lower than that estimate pushes the position down, so buttons added by other
        // code are cleared as well.
        for (GuiEventListener child : screen.children()) {
            if (child instanceof Button widget) {
                bottom = Math.max(bottom, widget.getY() + widget.getHeight());
            }
        }
        int y = bottom + BUTTON_GAP;
        // Keeps a 12-pixel bottom margin: with height 240 and bottom 236, y is 240, and 260 > 228,
        // so y becomes 208.
        if (y + BUTTON_HEIGHT > screen.height - 12) {
            y = screen.height - 12 - BUTTON_HEIGHT;
        }
        return y;
    }

    /**
     * Renders deferred tooltips and the reload progress overlay above the title screen content.
     */
    @Inject(method = "render", at = @At("RETURN"))
    private void echoreload$renderOverlay(GuiGraphics context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        TitleScreen self = (TitleScreen) (Object) this;
        EchoTooltipScreen.renderDeferredTooltips(self, context, mouseX, mouseY);
        Window window = Minecraft.getInstance().getWindow();
        // Drawn after the screen's own render so the overlay sits above it, sized in GUI-scaled
        // pixels.
        ReloadProgressOverlay.render(context, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }
}
