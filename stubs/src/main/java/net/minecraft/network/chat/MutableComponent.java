// Stand-in for Minecraft's MutableComponent (not the game's code): text resolved when read.
package net.minecraft.network.chat;

import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] args;

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    @Override
    public String getString() {
        // Looked up on each call; the game caches the decomposed translation until the language
        // changes.
        return key == null ? literal : Language.getInstance().format(key, args);
    }

    @Override
    public String toString() {
        return getString();
    }
}
