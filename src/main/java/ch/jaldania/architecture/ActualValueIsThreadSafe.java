package ch.jaldania.architecture;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Documents that the value held by the field is thread safe, even where its declared type is not.
 */
@Documented
@Target(ElementType.FIELD)
public @interface ActualValueIsThreadSafe {
}
