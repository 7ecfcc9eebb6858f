// Stand-in for Minecraft's NarratableEntry (not the game's code): a marker here, nothing is narrated.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
