/*
 * Record holding one byte array plus a fixed UUID constant; equality and hashing go by array
 * content instead of the record default, which compares array references.
 */
package ch.jaldania.common.clients.db.entities;

import java.util.Arrays;
import java.util.UUID;

public record EncryptedCipheringData(byte[] data) {
    public static final UUID ID = UUID.fromString("e22945b9-7353-47ed-b410-f59832e95aef");

    @Deprecated
    public EncryptedCipheringData() {
        this(new byte[0]);
    }

    @Override
    public String toString() {
        return "Metadata{" +
                data.length + " Bytes" +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EncryptedCipheringData that)) return false;
        return Arrays.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
