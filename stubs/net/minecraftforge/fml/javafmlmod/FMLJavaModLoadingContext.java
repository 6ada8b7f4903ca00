// Stand-in for Forge, not Forge itself: one mod loading context with one mod event bus, on which the
// host posts events to the listeners that the mod added.
package net.minecraftforge.fml.javafmlmod;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class FMLJavaModLoadingContext {

    private static final FMLJavaModLoadingContext INSTANCE = new FMLJavaModLoadingContext();

    private final ModEventBus modEventBus = new ModEventBus();

    public static FMLJavaModLoadingContext get() { return INSTANCE; }

    public ModEventBus getModEventBus() { return modEventBus; }

    /** The mod event bus. This stand-in knows one kind of event, so every listener gets each one posted. */
    public static final class ModEventBus {
        private final List<Consumer<Object>> listeners = new CopyOnWriteArrayList<>();

        @SuppressWarnings("unchecked")
        public <T> void addListener(Consumer<T> listener) {
            listeners.add((Consumer<Object>) listener);
        }

        public void post(Object event) {
            for (Consumer<Object> listener : listeners) listener.accept(event);
        }
    }
}
