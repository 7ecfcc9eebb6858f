// Stand-in for NeoForge's GameShuttingDownEvent (not the loader's code), posted by Minecraft.stop().
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public class GameShuttingDownEvent extends Event {
}
