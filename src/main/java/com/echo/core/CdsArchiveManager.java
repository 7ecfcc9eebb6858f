/*
 * Manages a JVM class-data-sharing archive in the game directory. At startup, when the config
 * allows it, the code hashes the Minecraft version together with the loader kind. If no archive
 * exists with a meta file holding that same hash, it starts a daemon thread that runs a separate
 * JVM with -Xshare:dump over the current classpath. The meta file is written only after that JVM
 * exits with code 0, so a failed dump is tried again on the next start. getCdsJvmArgs returns the
 * flags that make a launch use the archive.
 */
package com.echo.core;

import com.echo.EchoPlatform;
import com.echo.runtime.RuntimeBridge;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

public final class CdsArchiveManager {
   private static Path gameDir() {
      return RuntimeBridge.get().gameDir();
   }

   private static Path archivePath() {
      return gameDir().resolve("echoreload-cds.jsa");
   }

   private static Path metaPath() {
      return gameDir().resolve("echoreload-cds-meta.json");
   }
   private static final Gson GSON = new GsonBuilder().create();

   private CdsArchiveManager() {
   }

   public static void scheduleArchiveGenerationIfNeeded() {
      if (!EchoReloadConfig.get().allowCdsArchive()) {
         return;
      }
      String currentHash = computeVersionHash();
      // If the meta file cannot be read or parsed, this is logged at debug level and the archive
      // is treated as stale, so generation still runs.
      if (Files.exists(archivePath()) && Files.exists(metaPath())) {
         try (var reader = Files.newBufferedReader(metaPath())) {
            CdsMeta meta = GSON.fromJson(reader, CdsMeta.class);
            if (meta != null && currentHash.equals(meta.versionHash())) {
               return;
            }
         } catch (IOException | JsonParseException e) {
            EchoPlatform.LOGGER.debug("Could not read CDS meta: {}", e.getMessage());
         }
      }

      Thread gen = new Thread(() -> generateArchive(currentHash), "echoreload-cds-gen");
      // Daemon thread, so a dump that is still running does not keep the game's JVM alive at exit.
      gen.setDaemon(true);
      gen.start();
   }

   /**
    * Empty when allowCdsArchive is off or the archive file is missing. The meta hash is not
    * checked here.
    */
   public static List<String> getCdsJvmArgs() {
      if (!EchoReloadConfig.get().allowCdsArchive() || !Files.exists(archivePath())) {
         return List.of();
      }
      return List.of("-Xshare:on", "-XX:SharedArchiveFile=" + archivePath().toAbsolutePath());
   }

   private static void generateArchive(String versionHash) {
      try {
         // Reuses the running JVM's executable. Falls back to "java" on the PATH when the process
         // info does not report it.
         String javaBin = ProcessHandle.current().info().command().orElse("java");
         var command = new ArrayList<String>();
         command.add(javaBin);
         command.add("-Xshare:dump");
         command.add("-XX:SharedArchiveFile=" + archivePath().toAbsolutePath());
         command.add("-cp");
         command.add(System.getProperty("java.class.path"));

         // The child's output is discarded, so it cannot block on a full pipe. Only the exit code
         // is checked.
         Process process = new ProcessBuilder(command)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start();

         // Blocks this background thread until the dump JVM finishes.
         int code = process.waitFor();
         if (code == 0) {
            try (var writer = Files.newBufferedWriter(metaPath())) {
               GSON.toJson(new CdsMeta(versionHash), writer);
            }
            EchoPlatform.LOGGER.info("CDS archive generated at {}", archivePath());
         } else {
            EchoPlatform.LOGGER.warn("CDS archive generation exited with code {}", code);
         }
      } catch (Exception e) {
         EchoPlatform.LOGGER.warn("CDS archive generation failed: {}", e.getMessage());
      }
   }

   private static String computeVersionHash() {
      try {
         String mc = RuntimeBridge.get().modVersion("minecraft").orElse("unknown");
         String loader = RuntimeBridge.get().kind().name().toLowerCase();
         MessageDigest digest = MessageDigest.getInstance("SHA-256");
         digest.update((mc + "|" + loader).getBytes(StandardCharsets.UTF_8));
         // Keeps the first 16 hex digits, which is 64 bits, of the SHA-256 of "<minecraft
         // version>|<loader kind in lower case>".
         return HexFormat.of().formatHex(digest.digest()).substring(0, 16);
      } catch (Exception e) {
         // Any failure returns the fixed value "unknown", and that value still matches a meta file
         // holding the same text.
         return "unknown";
      }
   }

   /**
    * Written as JSON to the meta file next to the archive.
    */
   private record CdsMeta(String versionHash) {
   }
}
