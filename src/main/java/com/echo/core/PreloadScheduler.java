package com.echo.core;

import com.echo.EchoPlatform;

/** Stops any leftover background JVM process. */
public final class PreloadScheduler {

    private static Process backgroundProcess;

    private PreloadScheduler() {
    }

    /** Stops any leftover background JVM when the game finishes starting. */
    public static void onClientStarted() {
        killBackground();
    }

    public static void onHubOpened() {
        killBackground();
    }

    public static void shutdown() {
        killBackground();
    }

    private static void killBackground() {
        // The field is cleared before stopping, so later hooks find null and do nothing.
        Process proc = backgroundProcess;
        backgroundProcess = null;
        if (proc != null && proc.isAlive()) {
            EchoPlatform.LOGGER.info("Stopping leftover background JVM");
            // destroyForcibly is used, so the process gets no chance to clean up.
            proc.destroyForcibly();
        }
    }
}
