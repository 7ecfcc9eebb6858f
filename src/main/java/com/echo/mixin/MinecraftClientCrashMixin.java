/*
 * Forwards each crash report, with the client instance, to CrashReportHooks once
 * emergencySaveAndCrash has finished.
 */
package com.echo.mixin;

import com.echo.core.CrashReportHooks;

import net.minecraft.CrashReport;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Captures crash reports after Minecraft writes them for later analysis.
 */
@Mixin(Minecraft.class)
public class MinecraftClientCrashMixin {

    /**
     * A RETURN injection runs only when the method returns normally, not when it throws.
     */
    @Inject(method = "emergencySaveAndCrash(Lnet/minecraft/CrashReport;)V", at = @At("RETURN"))
    private void echoreload$afterCrashReport(CrashReport report, CallbackInfo ci) {
        CrashReportHooks.onAfterCrashReport((Minecraft) (Object) this, report);
    }
}
