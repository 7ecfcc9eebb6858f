// Stand-in launcher (not NeoForge's own): does the host's part and no more. It sends the log to
// <gameDir>/logs/latest.log, applies the mixin configs that the mods' neoforge.mods.toml name with
// the real Mixin library, and starts the stand-in client (net.minecraft.client.main.Main) in a class
// loader that passes the game's and mods' classes through Mixin.
// Usage: BootstrapLauncher [--gameDir DIR]
package cpw.mods.bootstraplauncher;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class BootstrapLauncher {
    private BootstrapLauncher() {}

    public static void main(String[] args) throws Throwable {
        List<String> argList = List.of(args);
        int dirArg = argList.indexOf("--gameDir");
        Path gameDir = Path.of(dirArg >= 0 && dirArg + 1 < args.length ? args[dirArg + 1] : "").toAbsolutePath();
        Files.createDirectories(gameDir.resolve("logs"));
        System.setProperty("org.slf4j.simpleLogger.logFile", gameDir.resolve("logs").resolve("latest.log").toString());
        System.setProperty("org.slf4j.simpleLogger.showDateTime", "true");
        System.setProperty("org.slf4j.simpleLogger.dateTimeFormat", "'['HH:mm:ss']'");
        System.setProperty("org.slf4j.simpleLogger.levelInBrackets", "true");

        MixinBootstrap.init();
        for (String config : mixinConfigs()) {
            Mixins.addConfiguration(config);
        }
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        List<URL> classPath = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classPath.add(Path.of(entry).toUri().toURL());
        }
        GameClassLoader loader = new GameClassLoader(classPath.toArray(URL[]::new),
                BootstrapLauncher.class.getClassLoader(), StandaloneMixinService.startTransformer());
        StandaloneMixinService.gameLoader = loader;
        Thread.currentThread().setContextClassLoader(loader);
        Class.forName("net.minecraft.client.main.Main", true, loader)
                .getMethod("main", String[].class).invoke(null, (Object) new String[] {gameDir.toString()});
    }

    /** The [[mixins]] config names of every neoforge.mods.toml on the class path. */
    private static List<String> mixinConfigs() throws Exception {
        List<String> configs = new ArrayList<>();
        for (URL url : Collections.list(BootstrapLauncher.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
            try (InputStream in = url.openStream()) {
                Config toml = new TomlParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                for (Config mixin : toml.getOrElse("mixins", List.<Config>of())) {
                    configs.add(mixin.get("config"));
                }
            }
        }
        return configs;
    }
}
