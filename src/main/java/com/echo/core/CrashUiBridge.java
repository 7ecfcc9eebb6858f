/*
 * requestShow sets a flag that tick consumes, opening CrashAnalysisScreen over the current screen
 * with an analysis built from the pending crash record.
 */
package com.echo.core;

import com.echo.ui.CrashAnalysisScreen;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

/**
 * Shows the Echo crash screen on a later tick once a show has been requested.
 */
public final class CrashUiBridge {
    private static final AtomicBoolean SHOW_REQUESTED = new AtomicBoolean(false);

    private CrashUiBridge() {}

    public static void requestShow() {
        SHOW_REQUESTED.set(true);
    }

    public static void tick(Minecraft client) {
        // compareAndSet clears the flag atomically, so one tick handles each request; it is
        // re-armed only when no screen is open, and dropped for a null client or the title screen.
        if (!SHOW_REQUESTED.compareAndSet(true, false)) {
            return;
        }
        if (client == null) {
            return;
        }
        Screen parent = client.screen;
        if (parent == null) {
            SHOW_REQUESTED.set(true);
            return;
        }
        if (parent instanceof TitleScreen) {
            return;
        }
        CrashAnalyzer.CrashAnalysis analysis = CrashAnalyzer.analyzePending();
        client.setScreen(new CrashAnalysisScreen(parent, analysis));
    }
}
