package net.peldevo.datafly.api;

/** What to do when the write buffer heap budget is exceeded. */
public enum HeapFullBehavior {

    /**
     * Meaning of each value depends on WriteBuffer. SYNC is the builder default.
     */
    SYNC,

    UNLIMITED
}
