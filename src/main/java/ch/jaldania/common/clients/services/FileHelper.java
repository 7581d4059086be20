package ch.jaldania.common.clients.services;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public class FileHelper {

    private FileHelper() {
    }

    /**
     * Deletes the file or the folder with all that it holds; symbolic links are deleted, not
     * followed.
     */
    public static void deleteRecursively(Path path) throws IOException {
        try (Stream<Path> paths = Files.walk(path)) {
            // Reverse order puts every entry before its parent, so each folder is already empty
            // when it is deleted. For example: a/b/c, then a/b, then a.
            for (Path entry : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(entry);
            }
        }
    }
}
