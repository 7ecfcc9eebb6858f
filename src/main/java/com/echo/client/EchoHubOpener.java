package com.echo.client;

import com.echo.ui.ModHubScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

public final class EchoHubOpener {
   private EchoHubOpener() {
   }

   public static void openHub(Minecraft client, Screen skipIf) {
      if (client == null) {
         return;
      }
      // Never stacks a second hub. skipIf is not consulted.
      if (client.screen instanceof ModHubScreen) {
         return;
      }
      // With no screen open, a new title screen becomes the parent.
      var parent = client.screen != null ? client.screen : new TitleScreen();
      client.setScreen(new ModHubScreen(parent));
   }
}
