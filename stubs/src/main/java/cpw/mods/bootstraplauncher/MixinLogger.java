// Part of the stand-in launcher (not NeoForge's): sends Mixin's messages to the game log.
package cpw.mods.bootstraplauncher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;

class MixinLogger extends LoggerAdapterAbstract {
    private final Logger logger;

    MixinLogger(String name) {
        super(name);
        this.logger = LoggerFactory.getLogger(name);
    }

    @Override
    public String getType() {
        return "SLF4J";
    }

    @Override
    public void catching(org.spongepowered.asm.logging.Level level, Throwable t) {
        log(level, "Catching", t);
    }

    @Override
    public void log(org.spongepowered.asm.logging.Level level, String message, Object... params) {
        logger.atLevel(toSlf4j(level)).log(message, params);
    }

    @Override
    public void log(org.spongepowered.asm.logging.Level level, String message, Throwable t) {
        logger.atLevel(toSlf4j(level)).setCause(t).log(message);
    }

    @Override
    public <T extends Throwable> T throwing(T t) {
        logger.warn("Throwing", t);
        return t;
    }

    private static Level toSlf4j(org.spongepowered.asm.logging.Level level) {
        return switch (level) {
            case FATAL, ERROR -> Level.ERROR;
            case WARN -> Level.WARN;
            case INFO -> Level.INFO;
            case DEBUG -> Level.DEBUG;
            case TRACE -> Level.TRACE;
        };
    }
}
