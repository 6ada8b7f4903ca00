package net.peldevo.datafly.api;

/**
 * A {@link java.util.function.Consumer} that may throw a checked exception.
 * Used by {@link DataWriter#update} and {@link DataWriter#computeIfAbsent}.
 */
@FunctionalInterface
public interface ThrowingConsumer<T> {
    /**
     * Lets update and computeIfAbsent mutators throw checked exceptions. These complete the
     * returned task exceptionally.
     */
    void accept(T value) throws Exception;
}
