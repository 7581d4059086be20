/*
 * Extracts an xz-compressed tar archive into a target directory and reports progress through a
 * JavaFX double property. unpackArtifact reads the entries in archive order and hands each to
 * unpackEntry, which creates a folder, symbolic link or regular file and then applies the entry's
 * mode bits through setPermissions. Any IOException stops the run and yields false.
 */
package ch.jaldania.updater.phase1;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

import javafx.beans.property.SimpleDoubleProperty;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unpacks a tar.xz update artifact into a directory, keeping the entries' permission bits.
 */
public class Unpacker {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * The permissions in the order of the tar mode bits, from 0400 down to 0001.
     */
    private static final PosixFilePermission[] PERMISSIONS_BY_MODE_BIT = PosixFilePermission.values();

    private final Path artifact;
    private final Path targetDirectory;

    public Unpacker(Path artifact, Path targetDirectory) {
        this.artifact = artifact;
        this.targetDirectory = targetDirectory;
    }

    /**
     * @param progress moves from 0 to 1 as the archive is read
     * @return whether the whole archive was unpacked
     */
    public boolean unpackArtifact(SimpleDoubleProperty progress) {
        progress.set(0);
        try (FileChannel channel = FileChannel.open(artifact);
             TarArchiveInputStream tar = new TarArchiveInputStream(new XZCompressorInputStream(
                     new BufferedInputStream(Channels.newInputStream(channel))))) {
            // Progress is the share of the compressed file read so far, e.g. 5 MB read of a 10 MB
            // file gives 0.5; buffering lets the position run ahead of the entry, and the floor of
            // 1 avoids dividing by zero for an empty file.
            final double size = Math.max(1, channel.size());
            TarArchiveEntry entry;
            while ((entry = tar.getNextEntry()) != null) {
                unpackEntry(tar, entry);
                progress.set(channel.position() / size);
            }
            progress.set(1);
            return true;
        } catch (IOException e) {
            logger.error("Could not unpack " + artifact + " into " + targetDirectory, e);
            return false;
        }
    }

    private void unpackEntry(InputStream tar, TarArchiveEntry entry) throws IOException {
        final Path target = targetDirectory.resolve(entry.getName());
        if (entry.isDirectory()) {
            Files.createDirectories(target);
        } else {
            Files.createDirectories(target.getParent());
            // Links get no permissions set, since setting POSIX permissions follows the link and
            // its target may not have been unpacked yet.
            if (entry.isSymbolicLink()) {
                Files.createSymbolicLink(target, Path.of(entry.getLinkName()));
                return;
            }
            // The tar stream yields only the current entry's bytes here; a file already at the
            // target makes the copy throw, which fails the whole unpack.
            Files.copy(tar, target);
        }
        setPermissions(target, entry.getMode());
    }

    private static void setPermissions(Path target, int mode) throws IOException {
        final Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        for (int i = 0; i < PERMISSIONS_BY_MODE_BIT.length; i++) {
            // The mask moves right one bit per permission, e.g. mode 0755 gives the owner read,
            // write and execute, and group and others read and execute.
            if ((mode & (0400 >> i)) != 0) {
                permissions.add(PERMISSIONS_BY_MODE_BIT[i]);
            }
        }
        try {
            Files.setPosixFilePermissions(target, permissions);
        } catch (UnsupportedOperationException e) {
            logger.debug("Not a POSIX file system, the permissions of {} are left as they are", target);
        }
    }
}
