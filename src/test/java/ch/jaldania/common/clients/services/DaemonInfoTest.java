/*
 * Checks that the first DaemonInfo for a data folder creates that folder, its logs folder and an
 * owner-only auth cookie file. A second DaemonInfo for the same folder must read the same cookie,
 * and the header and URL must be derived from the port and cookie.
 */
package ch.jaldania.common.clients.services;

import ch.jaldania.common.clients.launcher.JaldaNiaPaths;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DaemonInfoTest {

    @Test
    void createsTheAuthCookieFileOnceAndReusesIt(@TempDir Path temporaryFolder) throws Exception {
        final Path dataFolder = temporaryFolder.resolve("data");
        final JaldaNiaPaths paths = new JaldaNiaPaths(dataFolder);

        final DaemonInfo first = new DaemonInfo(4711, paths);
        final Path cookieFile = dataFolder.resolve("local-gui-auth-cookie.txt");
        assertEquals(Files.readString(cookieFile), first.getLocalGuiAuthCookie());
        // POSIX permissions are read here, so the test needs a POSIX file system. Only the owner
        // may read or write the cookie, and only the owner may enter the folder.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(cookieFile)));
        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(dataFolder)));
        assertTrue(Files.isDirectory(dataFolder.resolve("logs")));

        final DaemonInfo second = new DaemonInfo(4711, paths);
        assertEquals(first.getLocalGuiAuthCookie(), second.getLocalGuiAuthCookie());
        // The header has the form crow-gui-auth=<cookie>. The daemon compares this exact string
        // with each entry of a request's Cookie header.
        assertEquals("crow-gui-auth=" + first.getLocalGuiAuthCookie(), second.getLocalGuiAuthCookieRequestHeader());
        // Port 4711 gives the loopback URL with a trailing slash.
        assertEquals("http://127.0.0.1:4711/", second.getUrl());
    }
}
