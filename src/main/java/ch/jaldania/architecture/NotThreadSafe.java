package ch.jaldania.architecture;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Documents that the type is not thread safe, and why that is acceptable.
 */
@Documented
@Target(ElementType.TYPE)
public @interface NotThreadSafe {
    /**
     * Required, so every unsynchronized type has to state why that is acceptable.
     */
    NotThreadSafeReason reason();
}
