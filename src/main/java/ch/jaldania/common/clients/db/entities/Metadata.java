/*
 * JPA entity pairing a UUID with a byte payload, and mapping that UUID to a relative three-segment
 * file path so entries can be read back from disk. filepathFromId splits the UUID string,
 * idFromPath joins the last three segments back, and fromPath combines idFromPath with reading the
 * file's bytes. Equality depends only on the id, not on the payload.
 */
package ch.jaldania.common.clients.db.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Entity
public class Metadata {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    @Id
    @Column(columnDefinition = "BINARY(16)")
    private final UUID id;
    @Lob
    private final byte[] data;

    /**
     * Gives a random id and a null payload until the persistence provider sets the fields.
     */
    @Deprecated
    public Metadata() {
        id = UUID.randomUUID();
        data = null;
    }

    public Metadata(UUID id, byte[] data) {
        this.id = id;
        this.data = data;
    }

    public UUID getId() {
        return id;
    }

    public byte[] getData() {
        return data;
    }

    public Path getFilepath() {
        return filepathFromId(id);
    }

    /**
     * Example: 01234567-89ab-cdef-0123-456789abcdef becomes
     * m_012/345/67-89ab-cdef-0123-456789abcdef; the hyphens stay in the last segment, so joining
     * the segments restores the UUID string.
     */
    public static Path filepathFromId(UUID id) {
        var uuidString = id.toString();
        return Path.of("m_" + uuidString.substring(0, 3), uuidString.substring(3, 6), uuidString.substring(6));
    }

    public static Optional<Metadata> fromPath(Path path) {
        // Returning null from the mapper makes Optional.map yield empty, so an unreadable file is
        // logged and then reported like a non-matching path.
        return idFromPath(path).map(id -> {
            try {
                return new Metadata(id, Files.readAllBytes(path));
            } catch (IOException e) {
                logger.warn("Could not read metadata from " + path, e);
                return null;
            }
        });
    }

    /**
     * Requires at least three segments, a third-last segment starting with m_ in any case, and an
     * existing regular file; UUID.fromString throws IllegalArgumentException if the joined text is
     * not a valid UUID.
     */
    public static Optional<UUID> idFromPath(Path path) {
        var pathSegments = path.getNameCount();
        if (pathSegments >= 3) {
            var firstRelevantPathSegment = path.getName(pathSegments - 3).toString().toLowerCase();
            if (firstRelevantPathSegment.startsWith("m_") && path.toFile().isFile()) {
                var secondRelevantPathSegment = path.getName(pathSegments - 2).toString().toLowerCase();
                var lastRelevantPathSegment = path.getName(pathSegments - 1).toString().toLowerCase();
                String uuidString = firstRelevantPathSegment.substring(2) + secondRelevantPathSegment + lastRelevantPathSegment;
                return Optional.of(UUID.fromString(uuidString));
            }
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        return "Metadata{" +
                "id=" + id +
                ", " + data.length + " Bytes" +
                '}';
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Metadata metadata = (Metadata) o;
        return id.equals(metadata.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
