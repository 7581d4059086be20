/*
 * Holds a string that may be null and hands it back as a standard Optional, so empty() and
 * of(null) both give an object whose getData() is empty.
 */
package ch.jaldania.common.models.optionals;

import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * A strongly typed {@link Optional} returning <code>String</code>.
 */
public class OptionalString {

    private final @Nullable String data;

    private OptionalString() {
        data = null;
    }

    private OptionalString(@Nullable String data) {
        this.data = data;
    }

    public static OptionalString of(@Nullable String data) {
        return new OptionalString(data);
    }

    public static OptionalString empty() {
        return new OptionalString();
    }

    public Optional<String> getData() {
        return Optional.ofNullable(data);
    }
}
