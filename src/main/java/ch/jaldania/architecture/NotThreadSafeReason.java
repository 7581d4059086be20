package ch.jaldania.architecture;

/**
 * Why a type marked {@link NotThreadSafe} needs no synchronization.
 */
public enum NotThreadSafeReason {
    /**
     * Instances never leave the method or thread that created them.
     */
    onlyUsedLocally
}
