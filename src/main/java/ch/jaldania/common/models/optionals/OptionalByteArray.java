/*
 * Holds a byte array that may be null and gives it back as an Optional; of(null) and empty() both
 * read back as an empty Optional, since either leaves the field null.
 */
package ch.jaldania.common.models.optionals;

import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * A strongly typed {@link Optional} returning <code>byte[]</code>.
 */
public class OptionalByteArray {

    private final byte @Nullable [] data;

    private OptionalByteArray() {
        data = null;
    }

    private OptionalByteArray(byte @Nullable [] data) {
        this.data = data;
    }

    public static OptionalByteArray of(byte @Nullable [] data) {
        return new OptionalByteArray(data);
    }

    public static OptionalByteArray empty() {
        return new OptionalByteArray();
    }

    public Optional<byte[]> getData() {
        return Optional.ofNullable(data);
    }
}
