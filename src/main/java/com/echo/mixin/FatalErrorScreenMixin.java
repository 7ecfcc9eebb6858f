/*
 * Hooks the end of the error screen's init to record a crash and add a button that opens the crash
 * analysis. Each init reports the crash to the tracker with the first catalogued report source, or
 * null when none exist, plus the full source list. The button runs the pending analysis only when
 * clicked and opens the result with the error screen as its parent.
 */
package com.echo.mixin;

import com.echo.core.CrashAnalyzer;
import com.echo.core.CrashReportCatalog;
import com.echo.core.CrashSessionTracker;
import com.echo.platform.ScreenWidgets;
import com.echo.ui.CrashAnalysisScreen;
import com.echo.ui.EchoButtonWidget;
import com.echo.util.EchoCollections;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ErrorScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds the crash-analysis button to Minecraft's fatal error screen.
 */
@Mixin(ErrorScreen.class)
public class FatalErrorScreenMixin {

    @Inject(method = "init", at = @At("RETURN"))
    private void echoreload$addCrashAnalysisButton(CallbackInfo ci) {
        Screen self = (Screen) (Object) this;
        Minecraft client = Minecraft.getInstance();
        int buttonWidth = 220;
        // Centers the button: on a 400-wide screen, 200 - 110 gives x = 90.
        int buttonX = self.width / 2 - buttonWidth / 2;
        int buttonY = self.height / 2 + 56;

        List<Path> sources = CrashReportCatalog.sourcesForAnalysis();
        CrashSessionTracker.onCrashDetected("Fatal error screen", null,
                sources.isEmpty() ? null : EchoCollections.first(sources), sources);

        ScreenWidgets.add(self, EchoButtonWidget.styledBuilder(
                Component.translatable("echoreload.crash.open_analysis"),
                button -> {
                    // Analysis runs on click rather than during init, so building the screen does
                    // no analysis work.
                    CrashAnalyzer.CrashAnalysis analysis = CrashAnalyzer.analyzePending();
                    client.setScreen(new CrashAnalysisScreen(self, analysis));
                })
                .tooltip(Component.translatable("echoreload.crash.open_analysis.tooltip"))
                .dimensions(buttonX, buttonY, buttonWidth, 20)
                .build());
    }
}
