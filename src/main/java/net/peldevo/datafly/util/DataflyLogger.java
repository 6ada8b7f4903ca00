package net.peldevo.datafly.util;

import net.peldevo.datafly.Datafly;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Named logger for one part of Datafly, on SLF4J like {@link Datafly#LOGGER}. Messages take
 * {@code {}} placeholders.
 */
public final class DataflyLogger {

    private final Logger logger;

    public DataflyLogger(String name) {
        // Each name is prefixed with the mod id, so a part named "engine" logs under MODID +
        // ".engine".
        this.logger = LoggerFactory.getLogger(Datafly.MODID + "." + name);
    }

    /**
     * Arguments pass straight through; SLF4J prints a trailing Throwable as the exception.
     */
    public void debug(String message, Object... args) { logger.debug(message, args); }
    public void info(String message, Object... args)  { logger.info(message, args); }
    public void warn(String message, Object... args)  { logger.warn(message, args); }
    public void error(String message, Object... args) { logger.error(message, args); }
}
