package ch.jaldania.architecture;

/**
 * The kinds of guard that {@link GuardedBy} names.
 */
public enum GuardedByLock {
    /**
     * The monitor of the object that holds the field.
     */
    THIS,
    /**
     * A single dedicated thread, such as the JavaFX application thread.
     */
    DEDICATED_THREAD
}
