/*
 * Exercises the Linux Launcher over a temporary JaldaNiaPaths folder. It checks that the browser
 * wrapper counts as running only while its pid file names a live process, and that the daemon
 * counts as running only while a ping carrying this folder's auth cookie is answered. It also
 * checks the exact java command lines built for the daemon and the updater phases.
 */
package ch.jaldania.common.clients.launcher;

import ch.jaldania.TestDaemonPort;
import ch.jaldania.client.daemon.Daemon;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LauncherTest {
    @TempDir
    Path folder;
    private JaldaNiaPaths paths;
    private Launcher launcher;
    private int port;

    @BeforeEach
    void createLauncher() throws Exception {
        // The port chosen here is the one expected in the -Dclient-port property at the end of the
        // last test.
        port = TestDaemonPort.useFreePort();
        paths = new JaldaNiaPaths(folder);
        launcher = Launcher.getLinuxInstance(paths, LoggerFactory::getLogger);
    }

    @Test
    void browserWrapperRunsWhileItsPidFileNamesALiveProcess() throws Exception {
        assertFalse(launcher.isRunning(Program.browserWrapper));
        // The pid of this JVM names a live process, so the check must succeed.
        launcher.markBrowserWrapperRunning(ProcessHandle.current().pid());
        assertTrue(launcher.isRunning(Program.browserWrapper));

        // A pid file whose content is not a number counts as not running instead of throwing.
        Files.writeString(folder.resolve("browser-wrapper-pid.txt"), "not a pid");
        assertFalse(launcher.isRunning(Program.browserWrapper));

        launcher.markBrowserWrapperNoMoreRunning();
        assertFalse(Files.exists(folder.resolve("browser-wrapper-pid.txt")));
    }

    @Test
    void daemonRunsWhileItsPingAnswersAndIsNotLaunchedAgain() throws Exception {
        assertFalse(launcher.isRunning(Program.daemon));
        final Daemon daemon = new Daemon(paths);
        daemon.start();
        try {
            assertTrue(launcher.isRunning(Program.daemon));
            // An empty Optional means nothing was started, because the daemon already answered.
            assertEquals(Optional.empty(), launcher.launchIfNotRunning(Program.daemon));

            // A second data folder gets its own cookie file. The daemon compares each Cookie entry
            // with its own header value and answers 403 on a mismatch, so this ping fails.
            final Launcher withOtherCookie = Launcher.getLinuxInstance(new JaldaNiaPaths(folder.resolve("other")), LoggerFactory::getLogger);
            assertFalse(withOtherCookie.isRunning(Program.daemon), "a ping refused for its cookie");
        } finally {
            // stop sits in finally so the port is freed even when an assertion fails.
            daemon.stop();
        }
        launcher.awaitShutdown(Program.daemon);
    }

    @Test
    void linuxLaunchCommandsRunTheInstalledJavaAndPhaseTwoFromTheUnpackedUpdate() {
        final String javaHome = System.getProperty("java.home");
        try {
            // The base path is two levels above java.home: /opt/client/lib/runtime gives
            // /opt/client. The property is restored in finally so the commands below use the real
            // JVM.
            System.setProperty("java.home", "/opt/client/lib/runtime");
            assertEquals(Path.of("/opt/client"), launcher.getBasePath());
        } finally {
            System.setProperty("java.home", javaHome);
        }

        // The daemon command reuses this JVM's java executable and classpath, with base.path set
        // to java.home.
        assertEquals(List.of(Path.of(javaHome, "bin", "java").toString(), "-Dbase.path=" + javaHome, "-cp",
                        System.getProperty("java.class.path"), "ch.jaldania.client.daemon.Daemon"),
                launcher.getLaunchCommand(Program.daemon, false));

        final Path update = paths.getUpdateArtifactExtractionDirectory();
        // Phase two runs the java and the lib/app jars of the extraction directory, while
        // base.path still names the installed java.home. The boolean argument becomes the
        // --headlessUpdate value.
        assertEquals(List.of(update.resolve("lib/runtime/bin/java").toString(), "-Dbase.path=" + javaHome, "-cp",
                        update.resolve("lib/app") + "/*", "ch.jaldania.updater.Updater", "--phase=2", "--headlessUpdate=true"),
                launcher.getLaunchCommand(Program.updaterPhaseII, true));

        // Indices 0 to 4 hold the java executable, base.path, -cp, the classpath and the main
        // class, so 5 and 6 are the phase and headless flags.
        assertEquals(List.of("--phase=4", "--headlessUpdate=false"),
                launcher.getLaunchCommand(Program.updaterPhaseIV, false).subList(5, 7));

        // The client-port property goes right after the executable and before the main class.
        assertEquals(List.of("java", "-Dclient-port=" + port, "Main"),
                KeepProcessHierarchyAlive.addPropertyIfNeeded(List.of("java", "Main")));
    }
}
