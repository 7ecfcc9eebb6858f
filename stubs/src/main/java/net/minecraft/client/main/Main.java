// Stand-in for Minecraft's client main (not the game's code). Loads the mods as NeoForge would
// (constructs each @Mod class with the mod event bus, posts RegisterKeyMappingsEvent and
// FMLClientSetupEvent), shows the title screen, then runs the client loop: one command a line on
// standard input, each followed by a tick and a dump of the current screen (its class, title and
// every string drawn, with x,y). End of input quits.
//   click X Y | scroll X Y AMOUNT | key [ctrl] [shift] NAME | type TEXT | tick | resize W H
//   crash MESSAGE | error TITLE | clipboard | quit
package net.minecraft.client.main;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import net.minecraft.CrashReport;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ErrorScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforgespi.language.IModInfo;

import org.lwjgl.glfw.GLFW;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class Main {
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";
    private static int mouseX = -1;
    private static int mouseY = -1;

    private Main() {}

    public static void main(String[] args) throws Exception {
        // The game directory is the first argument here, where the game's own main reads it from a
        // --gameDir option.
        Path gameDir = Path.of(args[0]);
        FMLPaths.GAMEDIR.set(gameDir);
        ClassLoader loader = Main.class.getClassLoader();
        List<Path> modRoots = ModList.discover(gameDir, loader);
        Language.getInstance().load(ModList.get().getMods().stream().map(IModInfo::getModId).toList());
        Minecraft minecraft = new Minecraft(gameDir);

        IEventBus modBus = BusBuilder.builder().build();
        for (Path root : modRoots) {
            for (String modClass : modClasses(root)) {
                // Only a public constructor taking one IEventBus is tried, and a class without one
                // fails the launch; NeoForge also accepts constructors taking the ModContainer or
                // Dist, in any order.
                Class.forName(modClass, true, loader).getConstructor(IEventBus.class).newInstance(modBus);
            }
        }
        modBus.post(new RegisterKeyMappingsEvent(minecraft.keyMappings));
        // No common setup event is posted, and client setup listeners run here on the main thread;
        // NeoForge posts FMLCommonSetupEvent first and runs setup listeners off the main thread,
        // which is why its events offer enqueueWork.
        modBus.post(new FMLClientSetupEvent());
        minecraft.setScreen(new TitleScreen());

        minecraft.tick();
        dump(minecraft);
        String line;
        // Not System.in, which buffers ahead.
        InputStream in = new FileInputStream(FileDescriptor.in);
        while ((line = readLine(in)) != null) {
            System.out.println("> " + line);
            try {
                run(minecraft, line.trim());
                minecraft.tick();
            } catch (RuntimeException e) {
                System.out.println("exception: " + e);
                e.printStackTrace();
            }
            dump(minecraft);
        }
        minecraft.stop();
    }

    /**
     * Reads one line byte by byte, so nothing past it is taken from standard input: a relaunched
     * game inherits the rest.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        return b == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
    }

    private static void run(Minecraft minecraft, String line) {
        String[] words = line.split("\\s+");
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        switch (words[0]) {
            case "click" -> {
                mouseX = Integer.parseInt(words[1]);
                mouseY = Integer.parseInt(words[2]);
                if (minecraft.screen != null) {
                    minecraft.screen.mouseClicked(mouseX, mouseY, 0);
                }
            }
            case "scroll" -> {
                mouseX = Integer.parseInt(words[1]);
                mouseY = Integer.parseInt(words[2]);
                if (minecraft.screen != null) {
                    minecraft.screen.mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(words[3]));
                }
            }
            case "key" -> {
                int modifiers = 0;
                for (int i = 1; i < words.length - 1; i++) {
                    modifiers |= words[i].equals("ctrl") ? GLFW.GLFW_MOD_CONTROL
                            : words[i].equals("shift") ? GLFW.GLFW_MOD_SHIFT : 0;
                }
                minecraft.keyboardHandler.keyPress(keyCode(words[words.length - 1]), modifiers);
            }
            case "type" -> rest.chars().forEach(c -> minecraft.keyboardHandler.charTyped((char) c));
            case "tick", "" -> {
            }
            case "resize" -> minecraft.resizeDisplay(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
            case "crash" -> minecraft.emergencySaveAndCrash(new CrashReport(rest, new RuntimeException(rest)));
            case "error" -> minecraft.setScreen(new ErrorScreen(Component.literal(rest),
                    Component.literal("The game ran into a problem.")));
            case "clipboard" -> System.out.println("clipboard: " + minecraft.keyboardHandler.getClipboard());
            case "quit" -> minecraft.stop();
            default -> System.out.println("unknown command: " + words[0]);
        }
    }

    private static int keyCode(String name) {
        return switch (name) {
            case "escape" -> GLFW.GLFW_KEY_ESCAPE;
            case "enter" -> GLFW.GLFW_KEY_ENTER;
            case "tab" -> GLFW.GLFW_KEY_TAB;
            case "backspace" -> GLFW.GLFW_KEY_BACKSPACE;
            case "delete" -> GLFW.GLFW_KEY_DELETE;
            case "left" -> GLFW.GLFW_KEY_LEFT;
            case "right" -> GLFW.GLFW_KEY_RIGHT;
            case "up" -> GLFW.GLFW_KEY_UP;
            case "down" -> GLFW.GLFW_KEY_DOWN;
            case "home" -> GLFW.GLFW_KEY_HOME;
            case "end" -> GLFW.GLFW_KEY_END;
            case "space" -> GLFW.GLFW_KEY_SPACE;
            // Letters and digits: GLFW's key codes are their upper-case ASCII codes.
            default -> Character.toUpperCase(name.charAt(0));
        };
    }

    private static void dump(Minecraft minecraft) {
        if (minecraft.screen == null) {
            System.out.println("screen: none");
            return;
        }
        GuiGraphics graphics = new GuiGraphics();
        minecraft.screen.render(graphics, mouseX, mouseY, 0);
        System.out.println("screen: " + minecraft.screen.getClass().getSimpleName()
                + " \"" + minecraft.screen.getTitle().getString() + "\"");
        for (GuiGraphics.DrawnText text : graphics.drawnText()) {
            System.out.println("  " + text.x() + "," + text.y() + " " + text.text());
        }
        System.out.flush();
    }

    /** The classes of a mod's jar or folder annotated with @Mod, found as FML finds them. */
    private static List<String> modClasses(Path root) throws IOException {
        List<String> found = new ArrayList<>();
        if (Files.isDirectory(root)) {
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : files.filter(p -> p.toString().endsWith(".class")).toList()) {
                    try (InputStream in = Files.newInputStream(file)) {
                        checkModClass(in, found);
                    }
                }
            }
        } else {
            try (ZipFile jar = new ZipFile(root.toFile())) {
                for (var entry : jar.stream().filter(e -> e.getName().endsWith(".class")).toList()) {
                    try (InputStream in = jar.getInputStream(entry)) {
                        checkModClass(in, found);
                    }
                }
            }
        }
        return found;
    }

    private static void checkModClass(InputStream in, List<String> found) throws IOException {
        ClassReader reader = new ClassReader(in);
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (MOD_ANNOTATION.equals(descriptor)) {
                    found.add(reader.getClassName().replace('/', '.'));
                }
                return null;
            }
        }, ClassReader.SKIP_CODE);
    }
}
