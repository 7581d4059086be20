/*
 * Checks that datablock hashes and metadata ids map to nested relative paths and back, and that
 * mapping back needs an existing file of the right kind.
 */
package ch.jaldania.common.clients.db.entities;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EntityPathsTest {

    @Test
    void datablockAndMetadataPathsMapBackToTheirHashAndId(@TempDir Path folder) throws Exception {
        final byte[] hash = HexFormat.of().parseHex("abcdef12");
        // The hex text abcdef12 becomes d_ plus its first three digits, then the next three, then
        // the rest.
        assertEquals(Path.of("d_abc", "def", "12"), Datablock.filepathFromHash(hash));
        final Path blockFile = folder.resolve(Datablock.filepathFromHash(hash));
        // Before the file is written, the path gives no hash.
        assertTrue(Datablock.hashFromPath(blockFile).isEmpty(), "only an existing file maps back");
        write(blockFile, new byte[]{1});
        assertArrayEquals(hash, Datablock.hashFromPath(blockFile).orElseThrow());

        final UUID id = UUID.fromString("12345678-9abc-def0-1234-56789abcdef0");
        // The id's text is split the same way under m_, the last part keeping its dashes.
        assertEquals(Path.of("m_123", "456", "78-9abc-def0-1234-56789abcdef0"), Metadata.filepathFromId(id));
        final Path metadataFile = folder.resolve(Metadata.filepathFromId(id));
        write(metadataFile, new byte[]{4, 2});
        final Metadata metadata = Metadata.fromPath(metadataFile).orElseThrow();
        assertEquals(id, metadata.getId());
        assertArrayEquals(new byte[]{4, 2}, metadata.getData());
        // A datablock path yields no metadata id.
        assertTrue(Metadata.idFromPath(folder.resolve(Datablock.filepathFromHash(hash))).isEmpty());
    }

    private static void write(Path file, byte[] data) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, data);
    }
}
