/*
 * Client-side wiring. Client setup adds two post-tick listeners: one passes each tick to the crash
 * UI bridge, and the other handles presses of the hub key. The hub key is bound to H by default
 * and is created when key mappings are registered. It is kept in a public static field that stays
 * null until then, so the tick handler checks for null first.
 */
package com.echo;

import com.echo.client.EchoHubOpener;
import com.echo.core.CrashUiBridge;
import com.echo.ui.ModHubScreen;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

public final class EchoReloadNeoForgeClient {
   public static KeyMapping openHub;

   private EchoReloadNeoForgeClient() {
   }

   static void onClientSetup(FMLClientSetupEvent event) {
      NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> onClientTick(e));
      NeoForge.EVENT_BUS.addListener(EchoReloadNeoForgeClient::bridgeCrashUi);
   }

   static void registerKeys(RegisterKeyMappingsEvent event) {
      openHub = new KeyMapping("key.echoreload.open_hub", GLFW.GLFW_KEY_H, "category.echoreload");
      event.register(openHub);
   }

   private static void bridgeCrashUi(ClientTickEvent.Post event) {
      CrashUiBridge.tick(Minecraft.getInstance());
   }

   private static void onClientTick(ClientTickEvent.Post event) {
      var client = Minecraft.getInstance();
      if (openHub == null || client == null) {
         return;
      }
      // Loops so that every press queued within one tick is consumed. After the first press opens
      // the hub, the opener ignores the rest.
      while (openHub.consumeClick()) {
         EchoHubOpener.openHub(client, client.screen instanceof ModHubScreen ? client.screen : null);
      }
   }
}
