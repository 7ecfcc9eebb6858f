package com.echo.core;

import com.echo.EchoPlatform;
import com.echo.runtime.RuntimeBridge;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Relaunches the game and exits the current JVM when restart is enabled in config.
 */
public final class GameRelauncher {

    public enum RelaunchOutcome {
        STARTED,
        DISABLED,
        NO_SAVED_COMMAND,
        FAILED
    }

    private GameRelauncher() {}

    /**
     * Starts a new launcher process and halts this JVM — only when {@code allowExternalRestart} is enabled.
     */
    public static RelaunchOutcome tryRelaunchAndExit() {
        // Checked first, so nothing is captured, saved or started while restart is off.
        if (!EchoReloadConfig.get().allowExternalRestart()) {
            EchoPlatform.LOGGER.info("External restart is disabled (echoreload.json allowExternalRestart=false)");
            return RelaunchOutcome.DISABLED;
        }

        // Refreshes the saved command before it is resolved below.
        LaunchCommandCapture.captureAndSaveIfBetter();

        try {
            List<String> command = new ArrayList<>(LaunchCommandCapture.resolveRelaunchCommand());
            if (!LaunchCommandCapture.isValid(command)) {
                EchoPlatform.LOGGER.error(
                    "No valid launch command saved. Start the game from your launcher once, then try again.");
                return RelaunchOutcome.NO_SAVED_COMMAND;
            }

            EchoPlatform.LOGGER.info("Restart gameDir: {}", gameDirFrom(command));
            // The CDS archive's JVM options go right after the Java executable.
            command.addAll(1, CdsArchiveManager.getCdsJvmArgs());

            ProcessBuilder builder = new ProcessBuilder(command)
                .directory(RuntimeBridge.get().gameDir().toFile());
            // The child shares this process's console streams.
            builder.inheritIO();
            builder.start();

            EchoPlatform.LOGGER.info("Restarting with saved launch command ({} parts)", command.size());
            // halt ends the JVM at once without running shutdown hooks.
            Runtime.getRuntime().halt(0);
            return RelaunchOutcome.STARTED;
        } catch (IOException e) {
            EchoPlatform.LOGGER.error("Restart failed", e);
            return RelaunchOutcome.FAILED;
        }
    }

    /** @deprecated Use {@link #tryRelaunchAndExit()} to get the outcome. */
    @Deprecated
    public static void relaunchAndExit() {
        tryRelaunchAndExit();
    }

    /**
     * Returns the value after --gameDir, or "?" when the flag is absent or is the last argument.
     */
    private static String gameDirFrom(List<String> command) {
        int idx = command.indexOf("--gameDir");
        if (idx >= 0 && idx + 1 < command.size()) {
            return command.get(idx + 1);
        }
        return "?";
    }
}
