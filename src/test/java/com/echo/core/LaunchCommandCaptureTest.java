/*
 * Checks how LaunchCommandCapture normalises and validates a captured launch command. normalize
 * replaces the --gameDir value with the current absolute game directory, even when the old path
 * was split over several tokens or missing. isValid needs a java executable first plus the
 * NeoForge bootstrap launcher or a neoforge jar. It rejects Fabric launchers while
 * FMLEnvironment.production is true.
 */
package com.echo.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.echo.GameRun;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.neoforged.fml.loading.FMLEnvironment;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LaunchCommandCaptureTest {
    static final String MAIN = "cpw.mods.bootstraplauncher.BootstrapLauncher";

    @TempDir
    Path dir;

    @Test
    void normalizeKeepsOneCurrentGameDir() throws IOException {
        GameRun.runtime(dir);
        String here = dir.toAbsolutePath().normalize().toString();
        // Both "/My" and "Game" are replaced by the one current path, while the "--width 854" that
        // follows is kept.
        assertEquals(List.of("java", MAIN, "--gameDir", here, "--width", "854"),
                LaunchCommandCapture.normalize(List.of("java", MAIN, "--gameDir", "/My", "Game", "--width", "854")));
        // A trailing --gameDir with no value gets the current directory appended.
        assertEquals(List.of("java", MAIN, "--gameDir", here), LaunchCommandCapture.normalize(List.of("java", MAIN, "--gameDir")));
        // Null input gives an empty list, not an exception.
        assertEquals(List.of(), LaunchCommandCapture.normalize(null));
        // A saved command is read back with the split --gameDir mended.
        Files.createDirectories(dir.resolve("echo-reload"));
        // The saved JSON keeps the executable and the arguments apart. loadFullCommand joins them
        // and mends the two-token --gameDir.
        Files.writeString(LaunchCommandCapture.lastCommandPath(),
                "{\"java\":\"java\",\"args\":[\"" + MAIN + "\",\"--gameDir\",\"/old\",\"dir\"]}");
        assertEquals(Optional.of(List.of("java", MAIN, "--gameDir", here)), LaunchCommandCapture.loadFullCommand());
    }

    @Test
    void validCommandNeedsTheNeoForgeLauncher() throws IOException {
        GameRun.runtime(dir);
        // A full path to java works, and so does -jar with a neoforge jar instead of the launcher
        // class.
        assertTrue(LaunchCommandCapture.isValid(List.of("/usr/bin/java", "-cp", "x.jar", MAIN)));
        assertTrue(LaunchCommandCapture.isValid(List.of("java", "-jar", "neoforge-21.jar")));
        // Without a java executable in front, even the launcher class alone is rejected.
        assertFalse(LaunchCommandCapture.isValid(List.of(MAIN)));
        assertFalse(LaunchCommandCapture.isValid(List.of("java", "net.fabricmc.loader.impl.launch.knot.KnotClient")));
        List<String> dev = List.of("java", "net.fabricmc.devlaunchinjector.Main", MAIN);
        // In production, a Fabric dev injector rejects the command even though the NeoForge
        // launcher is present.
        assertFalse(LaunchCommandCapture.isValid(dev));
        // production is a static flag, so it is restored in finally to keep other tests in
        // production mode.
        FMLEnvironment.production = false;
        try {
            assertTrue(LaunchCommandCapture.isValid(dev));
        } finally {
            FMLEnvironment.production = true;
        }
    }
}
