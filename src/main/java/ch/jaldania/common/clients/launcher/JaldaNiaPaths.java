/*
 * Resolves the file and folder locations a client uses under one root folder. The root comes from
 * a system property or the user's home, unless a test passes one in. Each public getter goes
 * through getJaldaNiaFolder, which creates the root and its logs subfolder on first use, tries to
 * hide the root and limit it to its owner, and then sets a volatile flag so later calls skip the
 * file system checks. Log file names embed Constants.APP_VERSION. The archive paths keep a literal
 * %d{yyyy-MM-dd} pattern, so they are name templates rather than real files.
 */
package ch.jaldania.common.clients.launcher;

import ch.jaldania.common.services.Constants;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.regex.Matcher;

import org.jetbrains.annotations.TestOnly;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides paths used by a client and creates the data and log folders on first usage.
 */
public class JaldaNiaPaths {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private static final String CROW_BACKUP_FOLDER_NAME = ".crow";
    private static final String LOGS_FOLDER_NAME = "logs";
    private static final String UPDATE_ARTIFACT_NAME = "update.tar.xz";
    private static final String UPDATE_ARTIFACT_SIGNATURE_NAME = "update.sig";
    private static final String UPDATE_ARTIFACT_EXTRACTION_DIRECTORY_NAME = "update";

    private final Path jaldaNiaFolder;

    /**
     * Set only after both folders exist. Two threads may still both run the creation once, which
     * the re-checks after mkdirs tolerate.
     */
    private volatile boolean ensuredJaldaNiaFolderExists = false;

    public JaldaNiaPaths() {
        this.jaldaNiaFolder = createJaldaNiaFolder();
    }

    /**
     * Skips the test guard and the property lookup, and uses the path as given; the folder is
     * still created lazily on first access.
     */
    @TestOnly
    public JaldaNiaPaths(Path jaldaNiaFolder) {
        this.jaldaNiaFolder = jaldaNiaFolder;
    }

    /**
     * Order is the ch.jaldania.client.folder property, then ~/.crow; the tests guard runs first
     * so no test can touch the real user folder.
     */
    private static Path createJaldaNiaFolder() {
        assertNotRunningTests(
                "During test execution, the default folder for Crow Backup data must not be used.\n" +
                        "You have to use new JaldaNiaPaths(jaldaNiaFolder); with a (temporary) path provided."
        );

        String folderByProperty = System.getProperty("ch.jaldania.client.folder");

        if (folderByProperty != null) {
            // expand a leading `~` to the user's home directory
            if (folderByProperty.startsWith("~")) {
                // quoteReplacement keeps backslashes and dollar signs in the home path literal.
                // For example, "~/data" with home "/home/a" becomes "/home/a/data".
                folderByProperty = folderByProperty.replaceFirst("~", Matcher.quoteReplacement(System.getProperty("user.home")));
            }

            return Paths.get(folderByProperty);
        }

        return Paths.get(System.getProperty("user.home"), CROW_BACKUP_FOLDER_NAME);
    }

    private static void assertNotRunningTests(String violationExplanation) {
        try {
            // The JUnit Jupiter Test annotation being loadable on the classpath is what counts as
            // running tests.
            Class.forName("org.junit.jupiter.api.Test");
        } catch (ClassNotFoundException classNotFoundException) {
            return; // not running any tests - we're good to go
        }

        throw new IllegalStateException(violationExplanation);
    }

    public Path getConfigFile() {
        return getJaldaNiaFolder().resolve("crow-backup-config.json");
    }

    public Path getJaldaNiaFolder() {
        ensureJaldaNiaFolderExists();
        return jaldaNiaFolder;
    }

    private void ensureJaldaNiaFolderExists() {
        if (!ensuredJaldaNiaFolderExists) {
            // Hiding and permission limits are applied only when this call creates the root, so an
            // existing folder keeps its current attributes.
            if (!Files.exists(jaldaNiaFolder)) {
                // mkdirs also returns false when another thread or process created the folder
                // meanwhile, so the second exists check keeps that case from failing.
                if (!jaldaNiaFolder.toFile().mkdirs() && !Files.exists(jaldaNiaFolder)) {
                    throw new IllegalStateException("Could not create Crow Backup Folder: " + jaldaNiaFolder);
                }
                // add option for dos:hidden
                try {
                    // On non-DOS file systems this throws UnsupportedOperationException, which is
                    // only logged at debug level. Creation continues either way.
                    Files.setAttribute(jaldaNiaFolder, "dos:hidden", true);
                } catch (IOException e) {
                    logger.warn("Could not hide the directory " + jaldaNiaFolder);
                } catch (UnsupportedOperationException ex) {
                    logger.debug("This is not a DOS-System, could not set the path to 'dos:hidden': {}", jaldaNiaFolder);
                }
                // add option for POSIX-filesystems -> chmod 700
                try {
                    Files.setPosixFilePermissions(jaldaNiaFolder, PosixFilePermissions.fromString("rwx------"));
                } catch (UnsupportedOperationException ex) {
                    logger.debug("This is not a POSIX filesystem, could not restrict permissions on {}", jaldaNiaFolder);
                } catch (IOException e) {
                    logger.warn("Could not restrict permissions on the directory " + jaldaNiaFolder, e);
                }
            }
            // Checked even when the root already existed, so a deleted logs folder is recreated on
            // the first access through each instance.
            final Path logFolder = jaldaNiaFolder.resolve(LOGS_FOLDER_NAME);
            if (!Files.exists(logFolder)) {
                if (!logFolder.toFile().mkdirs() && !Files.exists(logFolder)) {
                    throw new IllegalStateException("Could not create Crow Backup Log-Folder: " + logFolder);
                }
            }
            // An exception above leaves the flag false, so the next getter call retries the whole
            // creation.
            ensuredJaldaNiaFolderExists = true;
        }
    }

    public Path getUpdateArtifact() {
        return getJaldaNiaFolder().resolve(UPDATE_ARTIFACT_NAME);
    }

    public Path getUpdateArtifactSignature() {
        return getJaldaNiaFolder().resolve(UPDATE_ARTIFACT_SIGNATURE_NAME);
    }

    public Path getUpdateArtifactExtractionDirectory() {
        return getJaldaNiaFolder().resolve(UPDATE_ARTIFACT_EXTRACTION_DIRECTORY_NAME);
    }

    public boolean isUpdateReadyToUnpack() {
        // Both the archive and its signature must exist. Going through the getters also creates
        // the root folder if needed.
        return getUpdateArtifact().toFile().exists() && getUpdateArtifactSignature().toFile().exists();
    }

    public Path getClientDaemonLogfilePath() {
        // With version 1.2.3 this resolves to logs/client-daemon.1.2.3.log under the root.
        return getLogFolder().resolve("client-daemon." + Constants.APP_VERSION + ".log");
    }

    public Path getClientBrowserWrapperLogfilePath() {
        return getLogFolder().resolve("client-browser-wrapper." + Constants.APP_VERSION + ".log");
    }

    public Path getUpdaterLogfilePath() {
        return getLogFolder().resolve("updater." + Constants.APP_VERSION + ".log");
    }

    public Path getClientDaemonLogfileArchivePath() {
        // Neither the old subfolder nor the dated file is created here; only the path is built.
        return getLogFolder().resolve("old").resolve("client-daemon." + Constants.APP_VERSION + ".%d{yyyy-MM-dd}.log.zip");
    }

    public Path getClientBrowserWrapperLogfileArchivePath() {
        return getLogFolder().resolve("old").resolve("client-browser-wrapper." + Constants.APP_VERSION + ".%d{yyyy-MM-dd}.log.zip");
    }
    
    public Path getUpdaterLogfileArchivePath() {
        return getLogFolder().resolve("old").resolve("updater." + Constants.APP_VERSION + ".%d{yyyy-MM-dd}.log.zip");
    }

    private Path getLogFolder() {
        return getJaldaNiaFolder().resolve(LOGS_FOLDER_NAME);
    }

    @Override
    public String toString() {
        return "JaldaNiaPaths{" +
                "jaldaNiaFolder=" + jaldaNiaFolder +
                '}';
    }
}
