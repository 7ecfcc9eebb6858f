/*
 * Sets up the mod when NeoForge constructs it: installs the NeoForge runtime, loads the config,
 * updates the launch profile from the current process, and registers the client setup, key mapping
 * and game shutdown listeners. Startup then starts preloading, may open the crash screen over a
 * new title screen, marks the session as started and schedules CDS archive generation. On game
 * shutdown it stops the preloader and records a clean exit unless a crash is still pending.
 */
package com.echo;

import com.echo.core.CdsArchiveManager;
import com.echo.core.CrashSessionTracker;
import com.echo.core.EchoReloadConfig;
import com.echo.core.LaunchProfileWriter;
import com.echo.core.PreloadScheduler;
import com.echo.runtime.NeoForgeRuntime;
import com.echo.ui.CrashAnalysisScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;

@Mod("echoreload")
public class EchoReloadNeoForge {
   public EchoReloadNeoForge(IEventBus modEventBus) {
      NeoForgeRuntime.install();
      EchoPlatform.LOGGER.info("Echo Reload initializing (NeoForge)");
      EchoReloadConfig.load();
      LaunchProfileWriter.updateFromCurrentProcess();
      modEventBus.addListener(EchoReloadNeoForgeClient::onClientSetup);
      modEventBus.addListener(EchoReloadNeoForgeClient::registerKeys);
      NeoForge.EVENT_BUS.addListener((GameShuttingDownEvent e) -> onClientShutdown());

      PreloadScheduler.onClientStarted();
      // Reads how the previous session ended, so it runs before onClientStarted overwrites it.
      CrashAnalysisScreen.openIfNeeded(Minecraft.getInstance(), new TitleScreen());
      CrashSessionTracker.onClientStarted();
      CdsArchiveManager.scheduleArchiveGenerationIfNeeded();
   }

   public static void onClientShutdown() {
      PreloadScheduler.shutdown();
      // A crash still pending stays for the next start to show.
      if (!CrashSessionTracker.hasPendingCrash()) {
         CrashSessionTracker.onCleanShutdown();
      }
   }
}
