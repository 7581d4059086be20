/*
 * Base for platform launchers that start client programs as child processes and check whether they
 * are running. A factory picks the Mac, Windows or Linux subclass for the current platform, or a
 * NullObjectLauncher when the platform is unknown or launching is skipped. Subclasses supply the
 * command line and base path. launchIfNotRunning checks isRunning, starts the subclass command,
 * then polls isRunning every 50 ms for up to 60 seconds. The daemon is probed over HTTP with an
 * auth cookie; the browser wrapper is tracked through a PID file that the mark methods write and
 * delete.
 */
package ch.jaldania.common.clients.launcher;

import ch.jaldania.common.clients.launcher.implementation.LinuxLauncher;
import ch.jaldania.common.clients.launcher.implementation.MacLauncher;
import ch.jaldania.common.clients.launcher.implementation.NullObjectLauncher;
import ch.jaldania.common.clients.launcher.implementation.WindowsLauncher;
import ch.jaldania.common.clients.services.DaemonInfo;
import ch.jaldania.common.services.Constants;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;

/**
 * Holds the shared paths and a DaemonInfo built from them. Running checks always go to the network
 * or the file system rather than to cached state.
 */
public abstract class Launcher {

    public static final String UPDATE_PHASE_PARAMETER = "--phase=";
    public static final String UPDATE_HEADLESS_PARAMETER = "--headlessUpdate=";

    private static final String BASE_PATH_PROPERTY_NAME = "base.path";
    /**
     * JVM option prefix. When a subclass passes it to a child process, the child's
     * calculateBasePath returns that value through the property read first.
     */
    protected static final String BASE_PATH_PROPERTY = "-D" + BASE_PATH_PROPERTY_NAME + "=";

    protected final Logger logger;

    /**
     * One static client shared by all launcher instances for the daemon ping.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();
    private static final int PING_SUCCESS_STATUS = HttpURLConnection.HTTP_OK;
    private static final Duration AWAIT_STATE_TIMEOUT = Duration.of(60, ChronoUnit.SECONDS);

    protected final JaldaNiaPaths paths;
    private final DaemonInfo daemonInfo;

    /**
     * @param loggerFactory creates the logger for a given class, e.g. LoggerFactory::getLogger
     */
    public Launcher(JaldaNiaPaths jaldaNiaPaths, Function<Class<?>, Logger> loggerFactory) {
        this.paths = jaldaNiaPaths;
        // Always created for Launcher.class, so subclasses log under the base class name.
        this.logger = loggerFactory.apply(Launcher.class);
        this.daemonInfo = new DaemonInfo(jaldaNiaPaths);
    }

    /**
     * Uses the base.path property if set, else java.home without the given suffix.
     * Otherwise, the base path is derived from the current ProcessHandle's binary.
     */
    protected Path calculateBasePath(String javaHomeSuffixRegex, Path binaryPathToBasePath) {
        final String basePath = System.getProperty(BASE_PATH_PROPERTY_NAME);
        if (basePath != null) {
            return Paths.get(basePath);
        }
        final String javaHome = System.getProperty("java.home");
        if (javaHome != null) {
            // For example, java.home "/opt/app/runtime" with suffix regex "/runtime$" gives
            // "/opt/app". Since the JVM normally sets java.home, the fallback below runs only when
            // it is absent.
            return Paths.get(javaHome.replaceFirst(javaHomeSuffixRegex, ""));
        }

        // Takes the running binary's folder and resolves the relative path against it: binary
        // /opt/app/bin/java with ".." gives /opt/app. It throws NoSuchElementException if the
        // process command is unknown.
        return ProcessHandle.current().info().command()
                .map(Paths::get)
                .orElseThrow()
                .getParent().toAbsolutePath()
                .resolve(binaryPathToBasePath).normalize();
    }

    public static Launcher getPlatformInstance(JaldaNiaPaths jaldaNiaPaths, Function<Class<?>, Logger> logger) {
        final Optional<Platform> platform = Platform.getCurrent();
        // With no known platform, or with ch.jaldania.client.daemon.launch.skip=true, a launcher
        // is returned whose behaviour is given by NullObjectLauncher.
        if (platform.isPresent() && shouldLaunchDaemon()) {
            // Exhaustive over Platform, so no default branch is needed.
            return switch (platform.get()) {
                case mac -> new MacLauncher(jaldaNiaPaths, logger);
                case windows -> new WindowsLauncher(jaldaNiaPaths, logger);
                case linux -> new LinuxLauncher(jaldaNiaPaths, logger);
            };
        }

        return new NullObjectLauncher(jaldaNiaPaths, logger);
    }

    /**
     * These direct factories bypass both the platform detection and the skip property.
     */
    public static Launcher getMacInstance(JaldaNiaPaths jaldaNiaPaths, Function<Class<?>, Logger> logger) {
        return new MacLauncher(jaldaNiaPaths, logger);
    }

    public static Launcher getWindowsInstance(JaldaNiaPaths jaldaNiaPaths, Function<Class<?>, Logger> logger) {
        return new WindowsLauncher(jaldaNiaPaths, logger);
    }

    public static Launcher getLinuxInstance(JaldaNiaPaths jaldaNiaPaths, Function<Class<?>, Logger> logger) {
        return new LinuxLauncher(jaldaNiaPaths, logger);
    }

    private static boolean shouldLaunchDaemon() {
        // Only the exact lowercase string "true" skips launching; absence or any other value
        // launches.
        return !"true".equals(System.getProperty("ch.jaldania.client.daemon.launch.skip"));
    }

    public Optional<Process> launch(Program program, boolean headless) throws IOException {
        // Failures of the process start propagate as IOException rather than as an empty result.
        return Optional.of(launch(getLaunchCommand(program, headless)));
    }

    /**
     * This method may need override for specific patches (os dependent).
     *
     * @param command is output from getLaunchCommand
     */
    protected Process launch(List<String> command) throws IOException {
        // The command may be replaced here, and the log line below shows the final list that is
        // actually started.
        command = KeepProcessHierarchyAlive.addPropertyIfNeeded(command);
        final ProcessBuilder processBuilder = new ProcessBuilder(command)
            .inheritIO();
        // The middle dot joiner keeps argument boundaries visible when arguments contain spaces.
        logger.info("Launching: {}", String.join("⋅", processBuilder.command()));
        return processBuilder.start();
    }

    public abstract List<String> getLaunchCommand(final Program program, final boolean headless);

    public abstract Path getBasePath();

    public boolean isRunning(Program program) {
        // The daemon counts as running only if its ping answers HTTP 200; a timeout, a refused
        // connection or an interrupt all read as not running, and an interrupt stays flagged.
        if (program == Program.daemon) {
            // The path is appended without a separator, so daemonInfo.getUrl() must end in a
            // slash.
            final HttpRequest request = HttpRequest.newBuilder(
                            URI.create(daemonInfo.getUrl() + "api/ping"))
                    .header("Cookie", daemonInfo.getLocalGuiAuthCookieRequestHeader())
                    .GET()
                    .timeout(Constants.MAX_CONNECTION_DURATION)
                    .build();
            try {
                final HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
                // Any status other than 200, such as an auth rejection, reads as not running.
                return response.statusCode() == PING_SUCCESS_STATUS;
            } catch (IOException ignored) {
                return false;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        } else if (program == Program.browserWrapper) {
            try {
                if (!Files.exists(getBrowserWrapperPidFile())) {
                    return false;
                }
                // The file must hold only the decimal PID, as markBrowserWrapperRunning writes it.
                // Extra text such as a trailing newline raises NumberFormatException, which reads
                // as not running.
                final long pid = Long.parseLong(Files.readString(getBrowserWrapperPidFile()));
                // Running means an OS process with that PID exists right now.
                return ProcessHandle.of(pid).isPresent();
            } catch (IOException | NumberFormatException ex) {
                logger.warn("Could not check, whether browser wrapper is running", ex);
                return false;
            }
        } else {
            // Any program other than the daemon and the browser wrapper cannot be checked.
            throw new IllegalArgumentException("Not yet implemented for " + program);
        }
    }

    public void markBrowserWrapperRunning(long processId) {
        try {
            // Replaces any earlier PID in the file.
            Files.writeString(getBrowserWrapperPidFile(), String.valueOf(processId));
        } catch (IOException ex) {
            logger.error("Could not mark browser wrapper as running", ex);
        }
    }

    public void markBrowserWrapperNoMoreRunning() {
        try {
            // A missing file makes Files.delete throw NoSuchFileException, which is logged as an
            // error like any other IOException.
            Files.delete(getBrowserWrapperPidFile());
        } catch (IOException ex) {
            logger.error("Could not mark browser wrapper as no more running", ex);
        }
    }

    private Path getBrowserWrapperPidFile() {
        return paths.getJaldaNiaFolder().resolve("browser-wrapper-pid.txt");
    }

    /**
     * Launches the program unless it is already running and waits until it is running.
     *
     * @param program to launch, if not yet launched
     * @return the launched process, or empty if the program was already running
     * @throws IOException when launching failed or the program did not start in time
     */
    public Optional<Process> launchIfNotRunning(final Program program) throws IOException {
        // Already running gives an empty result at once, with no launch and no wait.
        if (isRunning(program)) {
            return Optional.empty();
        }
        final Optional<Process> process = launch(program, false);
        // Blocks until isRunning turns true, or throws IOException after 60 seconds.
        awaitLaunch(program);
        return process;
    }

    public void awaitLaunch(Program program) throws IOException {
        awaitState(program, true);
    }

    public void awaitShutdown(Program program) throws IOException {
        awaitState(program, false);
    }

    private void awaitState(Program program, boolean expectedRunning) throws IOException {
        // nanoTime gives a monotonic deadline that wall clock changes cannot shift.
        long deadlineNanos = System.nanoTime() + AWAIT_STATE_TIMEOUT.toNanos();
        // Each check can itself block; for the daemon, up to Constants.MAX_CONNECTION_DURATION. So
        // the total wait can exceed 60 seconds by up to one probe.
        while (isRunning(program) != expectedRunning) {
            if (System.nanoTime() > deadlineNanos) {
                throw new IOException("Timed out after " + AWAIT_STATE_TIMEOUT.toSeconds() + "s waiting for " + program
                        + " to " + (expectedRunning ? "start" : "stop"));
            }

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt during the sleep ends the wait with an unchecked exception wrapping
                // it.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Subclasses override this to adjust an update for their OS; the base version leaves
     * everything unchanged.
     */
    public void applyOsSpecificUpdatePatch() throws IOException {
        // do nothing by default
    }

}
