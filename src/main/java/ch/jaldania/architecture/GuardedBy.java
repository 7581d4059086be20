package ch.jaldania.architecture;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Documents which lock, or which thread, guards the access to the field.
 */
@Documented
@Target(ElementType.FIELD)
public @interface GuardedBy {
    /**
     * The guard that every read and write of the annotated field must hold.
     */
    GuardedByLock lock();
}
