/*
 * Reacts to a generated crash report by recording it through CrashSessionTracker, analyzing it,
 * and handing the result to the client thread to show CrashAnalysisScreen.
 */
package com.echo.core;

import com.echo.ui.CrashAnalysisScreen;
import com.echo.util.EchoCollections;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.CrashReport;
import net.minecraft.client.Minecraft;

/**
 * Runs after Minecraft generates a crash report.
 */
public final class CrashReportHooks {
    private CrashReportHooks() {}

    public static void onAfterCrashReport(Minecraft client, CrashReport report) {
        if (client == null) {
            return;
        }
        List<Path> sources = new ArrayList<>(CrashReportCatalog.sourcesForAnalysis());
        Path primary = sources.isEmpty() ? null : EchoCollections.first(sources);
        // A null report still records a crash, under the fixed reason "Game crashed".
        String reason = report != null ? report.getTitle() : "Game crashed";

        CrashSessionTracker.onCrashDetected(reason, null, primary, sources);

        CrashAnalyzer.CrashAnalysis analysis =
                CrashAnalyzer.analyze(reason, null, sources);
        // Screen changes run through client.execute; with no screen open, CrashUiBridge is flagged
        // instead and later builds its own analysis from the pending record, so this one is not
        // used.
        client.execute(() -> {
            if (client.screen != null) {
                client.setScreen(new CrashAnalysisScreen(client.screen, analysis));
            } else {
                CrashUiBridge.requestShow();
            }
        });
    }
}
