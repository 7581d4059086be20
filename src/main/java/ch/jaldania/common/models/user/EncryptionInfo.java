package ch.jaldania.common.models.user;

import ch.jaldania.architecture.GuardedBy;
import ch.jaldania.architecture.GuardedByLock;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * Contains the data which is used to encrypt and decrypt data that is transmitted between users.
 */
@Entity
public class EncryptionInfo {
    /**
     * The user identifier.
     */
    @Id
    @JsonIgnore
    private final long id;

    /**
     * The user ciphering data.
     */
    @JsonIgnore
    @GuardedBy(lock = GuardedByLock.THIS)
    private byte @Nullable [] cypheringData;

    /**
     * User public key.
     */
    @GuardedBy(lock = GuardedByLock.THIS)
    private byte @Nullable [] publicKey;

    /**
     * Create the object for the JPA database.
     *
     * @deprecated For the default Jackson un-serializer only.
     */
    @Deprecated
    public EncryptionInfo() {
        // The id -1 ties this instance to no user. The empty arrays make both getters return a
        // present, empty array, unlike EncryptionInfo(long), where they return empty Optionals.
        this.id = -1;
        this.cypheringData = new byte[0];
        this.publicKey = new byte[0];
    }

    public EncryptionInfo(long id) {
        // Both byte fields stay null, so the getters return empty Optionals until the setters are
        // called.
        this.id = id;
    }

    /**
     * Returns the user ciphering data or an empty optional if it is not known.
     *
     * @return The user ciphering data or an empty optional.
     */
    public Optional<byte[]> getCypheringData() {
        // The stored array itself is returned, not a copy, so changes by the caller are visible
        // here.
        return Optional.ofNullable(cypheringData);
    }

    public void setCypheringData(byte[] cypheringData) {
        this.cypheringData = cypheringData;
    }

    /**
     * Returns the user public key or an empty optional if it is not known.
     *
     * @return The user public key or an empty optional.
     */
    public Optional<byte[]> getPublicKey() {
        return Optional.ofNullable(publicKey);
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    @Override
    public String toString() {
        // Key material is left out; only the id is printed.
        return "EncryptionInfo{" +
                "id=" + id +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equality and hash use only the id. Two instances for the same user with different keys
        // are equal.
        if (o instanceof EncryptionInfo that) {
            return id == that.id;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
