package com.echo;

import com.echo.core.CdsArchiveManager;
import com.echo.core.CrashSessionTracker;
import com.echo.core.EchoReloadConfig;
import com.echo.core.PreloadScheduler;
import com.echo.runtime.NeoForgeRuntime;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

@Mod("echoreload")
public class EchoReloadNeoForge {
   public EchoReloadNeoForge(IEventBus modEventBus) {
      // Kept ahead of the steps below, which read the game directory and versions through
      // RuntimeBridge.
      NeoForgeRuntime.install();
      EchoPlatform.LOGGER.info("Echo Reload initializing (NeoForge)");
      EchoReloadConfig.load();
      modEventBus.addListener(EchoReloadNeoForgeClient::onClientSetup);
      modEventBus.addListener(EchoReloadNeoForgeClient::registerKeys);

      PreloadScheduler.onClientStarted();
      CrashSessionTracker.onClientStarted();
      // Needs the config loaded above, because it returns early unless CDS archives are allowed.
      CdsArchiveManager.scheduleArchiveGenerationIfNeeded();
   }

   public static void onClientShutdown() {
      PreloadScheduler.shutdown();
   }
}
