package ch.jaldania.common.clients.launcher;

import java.util.Locale;
import java.util.Optional;

/**
 * The operating systems that have a {@link Launcher} of their own.
 */
public enum Platform {
    mac,
    windows,
    linux;

    /**
     * @return the platform named by the os.name property, or empty for any other system
     */
    public static Optional<Platform> getCurrent() {
        // Lower-cased with the root locale, so the match does not depend on the user's locale.
        // Prefix matching means "Mac OS X" gives mac and "Windows 11" gives windows.
        final String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (osName.startsWith("mac")) {
            return Optional.of(mac);
        } else if (osName.startsWith("windows")) {
            return Optional.of(windows);
        } else if (osName.startsWith("linux")) {
            return Optional.of(linux);
        }
        return Optional.empty();
    }
}
