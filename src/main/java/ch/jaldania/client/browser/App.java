/*
 * Starts the JavaFX browser client by building a chain of launch steps, each waiting on the result
 * of an earlier one: path setup, then launcher creation, then marking this process as running and
 * starting the daemon if it is not already up. Progress and the daemon result go to the GUI, and
 * the launcher future is kept so the running mark can be cleared when the GUI closes.
 */
package ch.jaldania.client.browser;

import ch.jaldania.common.clients.gui.browser.JavaFXGui;
import ch.jaldania.common.clients.gui.launch.LaunchProgress;
import ch.jaldania.common.clients.gui.launch.LaunchProgressPart;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.clients.launcher.Launcher;
import ch.jaldania.common.clients.launcher.Program;
import ch.jaldania.common.clients.services.DaemonInfo;
import ch.jaldania.common.services.Constants;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javafx.application.Application;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class App extends Application {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final LaunchProgress launchProgress = new LaunchProgress(CompletableFuture::runAsync, CompletableFuture::new);
    /**
     * Marked started when the App instance is constructed and completed at the top of start,
     * bracketing the time between the two.
     */
    private final LaunchProgressPart<Void> initialization = launchProgress.new PartBuilder("Initialisation", 10).<Void>buildManuallyCompletable().markStarted();

    public void start(Stage primaryStage) {
        initialization.markCompleted(Constants.VOID);

        var jaldaNiaPathsPart = launchProgress.new PartBuilder("Creation of JaldaNiaPaths", 1)
                .build(() -> new JaldaNiaPaths());

        var createLauncher = launchProgress.new PartBuilder("Creation of Launcher", 850)
                .build(jaldaNiaPathsPart, (JaldaNiaPaths jaldaNiaPaths) -> Launcher.getPlatformInstance(jaldaNiaPaths, LoggerFactory::getLogger));

        launchProgress.new PartBuilder("Mark application running", 5)
                .build(createLauncher, launcher -> {
                    launcher.markBrowserWrapperRunning(ProcessHandle.current().pid());
                });

        LaunchProgressPart<Optional<Process>> launchingDaemon = launchProgress.new PartBuilder("Launching Daemon", 200)
                .build(createLauncher, launcher -> {
                    try {
                        return launcher.launchIfNotRunning(Program.daemon);
                    } catch (IOException e) {
                        logger.error("Failed to launch Daemon", e);
                        return Optional.empty();
                    }
                });

        launchProgress.new PartBuilder("After launching Daemon", 1)
                .build(launchingDaemon, launchedProcess -> {
                    launchedProcess.ifPresent(process -> logger.info("Launched daemon with PID " + process.pid()));
                    return Constants.VOID;
                });

        // join blocks the JavaFX application thread until the paths part completes, because
        // DaemonInfo needs the paths object itself.
        new JavaFXGui(primaryStage).buildGUI(launchProgress, launchingDaemon, new DaemonInfo(jaldaNiaPathsPart.toCompletableFuture().join()), onGuiCloseAction(createLauncher.toCompletableFuture()));
    }

    /**
     * Clears the running mark only once the launcher future completes normally; if launcher
     * creation failed, thenAccept skips the action.
     */
    private static Runnable onGuiCloseAction(CompletableFuture<Launcher> launcherPromise) {
        return () -> launcherPromise.thenAccept(Launcher::markBrowserWrapperNoMoreRunning);
    }
}
