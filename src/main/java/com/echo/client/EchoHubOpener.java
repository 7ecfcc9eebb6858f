/*
 * Opens the mod hub and passes it the current screen. It does nothing when there is no client or
 * when the hub is already showing.
 */
package com.echo.client;

import com.echo.ui.ModHubScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class EchoHubOpener {
   private EchoHubOpener() {
   }

   public static void openHub(Minecraft client, Screen skipIf) {
      if (client == null) {
         return;
      }
      if (client.screen instanceof ModHubScreen) {
         return;
      }
      client.setScreen(new ModHubScreen(client.screen));
   }
}
