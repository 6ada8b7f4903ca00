package net.peldevo.datafly.lifecycle;

import net.peldevo.datafly.util.DataflyLogger;

/**
 * Registers the JVM shutdown hook that flushes all Datafly writers
 * before the JVM exits.
 */
public final class LifecycleManager {

    private static final DataflyLogger LOGGER =
        new DataflyLogger("lifecycle");

    /**
     * Volatile so isInitialized can read it without taking the class lock.
     */
    private static volatile boolean initialized = false;

    private LifecycleManager() {}

    /**
     * Registers the shutdown hook. Idempotent — safe to call multiple times.
     */
    public static synchronized void initialize() {
        // Registering the same hook twice would run the shutdown drain twice.
        if (initialized) return;
        initialized = true;

        Runtime.getRuntime().addShutdownHook(
            new Thread(new ShutdownDrainTask(), "datafly-shutdown"));

        LOGGER.info("LifecycleManager initialized, JVM shutdown hook registered");
    }

    /** Returns true if the shutdown hook has been registered. */
    public static boolean isInitialized() { return initialized; }
}
