package ch.jaldania.common.clients.services;

import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.services.Constants;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;
import java.util.UUID;

/**
 * Description of a daemon running in the system.
 */
public class DaemonInfo {
    /**
     * Property name of the port used by the daemon.
     */
    private final static String DAEMON_PORT_PROPERTY = "client-port";

    /**
     * This is the name of the cookie that the daemon reads to authenticate the HTTP requests from the GUI browser.
     */
    public static final String LOCAL_GUI_AUTH_COOKIE_NAME = "crow-gui-auth";

    /**
     * Name of the file in which the authentication cookie shared between daemon and GUI is stored.
     */
    private final static String LOCAL_GUI_AUTH_COOKIE_FILE_NAME = "local-gui-auth-cookie.txt";

    /**
     * The cookie file's permissions, given when it is created and again by restrictToOwner.
     */
    private static final Set<PosixFilePermission> OWNER_READ_WRITE = PosixFilePermissions.fromString("rw-------");

    /**
     * Port on which the daemon is listening.
     */
    private final int port;
    /**
     * The URL at which the daemon is accessible by clients. Includes the port.
     */
    private final String url;
    /**
     * The authentication cookie value that the browser must send to the daemon in each request.
     */
    private final String localGuiAuthCookie;

    /**
     * Create the daemon information based on the configured daemon port.
     */
    public DaemonInfo(JaldaNiaPaths jaldaNiaPaths) {
        // The port is resolved before the cookie file is read or created, so an invalid port
        // property fails construction without touching the disk.
        this(calculatePort(), jaldaNiaPaths);
    }

    /**
     * Create the daemon information based on the given port.
     */
    public DaemonInfo(int port, JaldaNiaPaths jaldaNiaPaths) {
        this(port, readOrCreateLocalGuiAuthCookie(jaldaNiaPaths));
    }

    /**
     * Create the daemon information based on the given port.
     */
    public DaemonInfo(int port, String localGuiAuthCookie) {
        this.port = port;
        url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port + "/";
        this.localGuiAuthCookie = localGuiAuthCookie;
    }

    /**
     * Read the authentication cookie needed to call the daemon from the local disk. If there is any error while reading
     * the file, then it is created again. If writing it fails as well, a {@link RuntimeException} is thrown. See
     * {@link #getLocalGuiAuthCookie} for more information.
     */
    private static String readOrCreateLocalGuiAuthCookie(JaldaNiaPaths jaldaNiaPaths) {
        // Any read failure leads to a new cookie, including a missing file. The file content is
        // returned as read, without trimming.
        try {
            return readLocalGuiAuthCookie(jaldaNiaPaths);
        } catch (IOException e) {
            try {
                Path cookieFile = jaldaNiaPaths.getJaldaNiaFolder().resolve(LOCAL_GUI_AUTH_COOKIE_FILE_NAME);
                try {
                    // A new file is owner-only from the start, so the cookie is never readable by others.
                    Files.createFile(cookieFile, PosixFilePermissions.asFileAttribute(OWNER_READ_WRITE));
                } catch (FileAlreadyExistsException | UnsupportedOperationException ignored) {
                    // An existing file is restricted below; NTFS has no POSIX permissions.
                }
                // This overwrites any existing content with a new random UUID of 36 characters.
                Files.writeString(cookieFile, UUID.randomUUID().toString());
                // A failure to restrict permissions is ignored, so the cookie is still returned
                // where POSIX permissions are unavailable.
                restrictToOwner(cookieFile);
                // The cookie is read back instead of returning the generated value, so the caller
                // gets exactly what the file holds.
                return readLocalGuiAuthCookie(jaldaNiaPaths);
            } catch (IOException eFinal) {
                // Wrapped unchecked so the constructors need no throws clause. Construction fails
                // if the folder cannot be written.
                throw new RuntimeException(eFinal);
            }
        }
    }

    /**
     * Restrict the permissions of the given file to the current user. This is necessary because the cookie is stored in
     * that file and that the cookie authenticates the user with the local daemon. If the file has rights to anybody, a
     * third party program which somehow runs in a different process than the daemon would thus be able to read the file
     * and authenticate as a regular user.
     *
     * @param file The newly created file.
     */
    private static void restrictToOwner(Path file) {
        try {
            // Owner read and write only, the same as mode 0600.
            Files.setPosixFilePermissions(file, OWNER_READ_WRITE);
        } catch (UnsupportedOperationException ignored) {
            //NTFS has not Posix permissions
        } catch (IOException ignored) {
        }
    }

    private static String readLocalGuiAuthCookie(JaldaNiaPaths jaldaNiaPaths) throws IOException {
        return Files.readString(jaldaNiaPaths.getJaldaNiaFolder().resolve(LOCAL_GUI_AUTH_COOKIE_FILE_NAME));
    }

    /**
     * Calculate the daemon port to be used, read from the daemon port system property, or 58300 if it is not set.
     *
     * @return The daemon port.
     */
    public static int calculatePort() {
        // The property must hold integer text. Otherwise this throws NumberFormatException.
        return Integer.parseInt(System.getProperty(DAEMON_PORT_PROPERTY, String.valueOf(Constants.DAEMON_DEFAULT_PORT)));
    }

    /**
     * Return the string to use in the {@code Set-Cookie} response header. This method result is set as the
     * {@code Set-Cookie} response header.
     *
     * @return The header cookie string.
     */
    public String getLocalGuiAuthCookieHeaderSetterString() {
        // HttpOnly hides the cookie from page scripts. SameSite=Strict keeps it off cross-site
        // requests. Max-Age 86400 seconds is 24 hours.
        return LOCAL_GUI_AUTH_COOKIE_NAME + "=" + localGuiAuthCookie + "; HttpOnly; SameSite=Strict; Max-Age=86400";
    }

    /**
     * Return the string to use in the {@code Cookie} request header. This method result is embedded in the
     * {@code Cookie} request header.
     * Returned value looks like {@code crow-gui-auth=5564de06-8209-4051-ae3a-4201a335129d}.
     *
     * @return The header cookie string.
     */
    public String getLocalGuiAuthCookieRequestHeader() {
        return LOCAL_GUI_AUTH_COOKIE_NAME + "=" + localGuiAuthCookie;
    }

    /**
     * Returns the daemon port.
     *
     * @return The daemon port.
     */
    public int getPort() {
        return port;
    }

    /**
     * Returns the full URL to access the daemon.
     *
     * @return The daemon URL.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Returns the cookie value that is submitted by each request to the daemon. Returned value looks like
     * {@code 5564de06-8209-4051-ae3a-4201a335129d}.
     *
     * @return The cookie value.
     */
    public String getLocalGuiAuthCookie() {
        return localGuiAuthCookie;
    }

    @Override
    public String toString() {
        // The cookie is left out so that logging this object does not reveal it.
        return "DaemonInfo{" + url + "}";
    }
}
