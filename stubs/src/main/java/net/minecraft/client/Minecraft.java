// Stand-in for Minecraft's client (not the game's code): the current screen, font, window size,
// clipboard, queued tasks, stop and the crash report, without rendering or a world.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.CrashReport;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Minecraft {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private static Minecraft instance;

    public Screen screen;
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final List<KeyMapping> keyMappings = new ArrayList<>();
    public final Path gameDirectory;
    private final Window window = new Window();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private boolean playing;

    public Minecraft(Path gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public String getVersion() {
        return "1.21.1";
    }

    public Window getWindow() {
        return window;
    }

    /** Without a world, closing every screen leads back to the title screen. */
    public void setScreen(Screen next) {
        if (next == null && !playing) {
            next = new TitleScreen();
        }
        if (screen != null) {
            screen.removed();
        }
        screen = next;
        if (next != null) {
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** "Singleplayer": leaves the menus, as when playing. */
    public void startPlaying() {
        playing = true;
        setScreen(null);
    }

    /**
     * Always queues, so the task waits for the next tick even when called from the client's own
     * thread, whereas Minecraft runs it at once on that thread when no task is already running.
     */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    public void resizeDisplay(int width, int height) {
        window.setGuiScaledSize(width, height);
        if (screen != null) {
            screen.resize(this, width, height);
        }
    }

    /**
     * Exits the JVM at once here, unlike Minecraft, whose stop only ends the game loop.
     */
    public void stop() {
        LOGGER.info("Stopping!");
        NeoForge.EVENT_BUS.post(new GameShuttingDownEvent());
        System.exit(0);
    }

    /** Writes crash-reports/crash-<time>-client.txt and returns; the client goes on. */
    public void emergencySaveAndCrash(CrashReport report) {
        String time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss"));
        Path file = gameDirectory.resolve("crash-reports").resolve("crash-" + time + "-client.txt");
        try {
            report.saveToFile(file);
            LOGGER.error("This game has crashed! Crash report saved to: {}", file);
        } catch (IOException e) {
            LOGGER.error("Could not save crash report to {}", file, e);
        }
    }
}
