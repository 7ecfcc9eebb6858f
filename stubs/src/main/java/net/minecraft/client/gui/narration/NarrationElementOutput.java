// Stand-in for Minecraft's NarrationElementOutput (not the game's code): nothing is narrated.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
