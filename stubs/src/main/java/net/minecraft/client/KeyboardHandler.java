// Stand-in for Minecraft's KeyboardHandler (not the game's code): key and character input, and a
// clipboard kept in memory.
package net.minecraft.client;

public class KeyboardHandler {
    private final Minecraft minecraft;
    private String clipboard = "";
    private int modifiers;

    KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text;
    }

    /** The modifiers held during the key press being handled. */
    public int modifiers() {
        return modifiers;
    }

    /** A key goes to the open screen; with none open, to the key mappings, as when playing. */
    public void keyPress(int keyCode, int modifiers) {
        this.modifiers = modifiers;
        try {
            if (minecraft.screen != null) {
                minecraft.screen.keyPressed(keyCode, 0, modifiers);
            } else {
                minecraft.keyMappings.stream().filter(k -> k.matches(keyCode)).forEach(KeyMapping::click);
            }
        } finally {
            this.modifiers = 0;
        }
    }

    public void charTyped(char chr) {
        if (minecraft.screen != null) {
            minecraft.screen.charTyped(chr, 0);
        }
    }
}
