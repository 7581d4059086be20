/*
 * JPA entity for a block of bytes keyed by its hash, plus the mapping between a hash and a
 * relative file path of up to three segments. filepathFromHash writes hex segments and
 * hashFromPath reads the last three segments back into bytes; the round trip works for hashes of
 * at least four bytes, since shorter ones give fewer than three segments.
 */
package ch.jaldania.common.clients.db.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

@Entity
public class Datablock {
    @Id
    private final byte[] hash;

    @Lob
    private final byte[] data;

    /**
     * Both fields stay null until the persistence provider sets them.
     */
    @Deprecated
    public Datablock() {
        hash = null;
        data = null;
    }

    public Datablock(byte[] hash, byte[] data) {
        this.hash = hash;
        this.data = data;
    }

    public byte[] getHash() {
        return hash;
    }

    public byte[] getData() {
        return data;
    }

    public Path getFilepath() {
        return filepathFromHash(hash);
    }

    /**
     * Example: hash bytes AB CD EF 01 give hex abcdef01 and the path d_abc/def/01; a hash of one
     * to three bytes yields only one or two segments.
     */
    public static Path filepathFromHash(byte[] hash) {
        var hashString = HexFormat.of().formatHex(hash);
        var path = Path.of("d_" + hashString.substring(0, Math.min(3, hashString.length())));
        if (hashString.length() > 3) {
            path = path.resolve(hashString.substring(3, Math.min(6, hashString.length())));
            if (hashString.length() > 6) {
                path = path.resolve(hashString.substring(6));
            }
        }
        return path;
    }

    /**
     * Returns a hash only if the path has at least three segments, the third-last starts with d_
     * in any case and the path names an existing regular file; parseHex throws on odd length or
     * non-hex characters.
     */
    public static Optional<byte[]> hashFromPath(Path path) {
        var pathSegments = path.getNameCount();
        if (pathSegments >= 3) {
            var firstRelevantPathSegment = path.getName(pathSegments - 3).toString().toLowerCase();
            if (firstRelevantPathSegment.startsWith("d_") && path.toFile().isFile()) {
                var secondRelevantPathSegment = path.getName(pathSegments - 2).toString().toLowerCase();
                var lastRelevantPathSegment = path.getName(pathSegments - 1).toString().toLowerCase();
                String hexHash = firstRelevantPathSegment.substring(2) + secondRelevantPathSegment + lastRelevantPathSegment;
                return Optional.of(HexFormat.of().parseHex(hexHash));
            }
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        return "Datablock{" +
                Base64.getEncoder().encodeToString(hash) +
                ", " + data.length + " Bytes" +
                '}';
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Datablock datablock = (Datablock) o;
        // Equality and hashCode compare array contents of both fields, not array identity.
        return Arrays.equals(hash, datablock.hash) && Arrays.equals(data, datablock.data);
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(hash);
        result = 31 * result + Arrays.hashCode(data);
        return result;
    }

    public boolean maybeReachesMaxMessageSize(Metadata metadata) {
        return data.length + metadata.getData().length > 880000.0;
    }
}
