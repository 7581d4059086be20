/*
 * Runs a real daemon on a free port with a temporary data folder, builds the GUI on a stage
 * created on the FX thread, and checks that the page loads and that moving the window ends up in
 * the geometry stored through the daemon. FX objects are touched only through TestFxThread.call,
 * and awaitTrue polls the conditions that settle asynchronously.
 */
package ch.jaldania.common.clients.gui.browser;

import ch.jaldania.TestDaemonPort;
import ch.jaldania.TestFxThread;
import ch.jaldania.client.daemon.Daemon;
import ch.jaldania.common.clients.gui.launch.LaunchProgress;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.clients.services.DaemonInfo;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Needs a display: the README's test command runs under Xvfb.
 */
class JavaFXGuiTest {

    @Test
    void showsTheDaemonPageAndStoresTheWindowGeometry(@TempDir Path folder) throws Exception {
        // Must run before the daemon is created, so that it takes the free port rather than the
        // default one.
        TestDaemonPort.useFreePort();
        final JaldaNiaPaths paths = new JaldaNiaPaths(folder);
        final DaemonInfo daemonInfo = new DaemonInfo(paths);
        final Daemon daemon = new Daemon(paths);
        daemon.start();
        try {
            // Written by the listener on the FX thread and read by the test thread, hence a
            // concurrent list.
            final List<Boolean> resizedOnFxThread = new CopyOnWriteArrayList<>();
            final Stage stage = TestFxThread.call(() -> {
                final Stage newStage = new Stage();
                newStage.widthProperty().addListener((observable, oldValue, newValue) -> resizedOnFxThread.add(Platform.isFxApplicationThread()));
                return newStage;
            });
            final LaunchProgress launchProgress = new LaunchProgress(CompletableFuture::runAsync, CompletableFuture::new);

            // The returned future is awaited for at most 30 seconds; the runnable passed last does
            // nothing here.
            new JavaFXGui(stage).buildGUI(launchProgress, launchProgress.newCompletedLaunchProgressPart(), daemonInfo, () -> {
            }).get(30, TimeUnit.SECONDS);

            // The stage is shown once the page has loaded; the stand-in answers it only with the cookie.
            awaitTrue(() -> TestFxThread.call(stage::isShowing));
            final WebView webView = (WebView) ((BorderPane) stage.getScene().getRoot()).getCenter();
            assertEquals("Daemon stand-in", TestFxThread.call(() -> webView.getEngine().getTitle()));
            assertFalse(resizedOnFxThread.contains(false), "the stage is sized on the FX thread");

            TestFxThread.call(() -> {
                stage.setX(123);
                return null;
            });
            final GuiConfigHandler guiConfigHandler = new GuiConfigHandler(daemonInfo);
            // Polled, because the new x reaches the stored geometry only after the change has gone
            // through the daemon.
            awaitTrue(() -> guiConfigHandler.get().map(GuiConfig::x).equals(Optional.of(123.0)));
            assertEquals(TestFxThread.call(stage::getWidth), guiConfigHandler.get().orElseThrow().width());
        } finally {
            // Stopped in finally so that a failed assertion does not leave the daemon running in
            // the test JVM.
            daemon.stop();
        }
    }

    private static void awaitTrue(Callable<Boolean> condition) throws Exception {
        // Polls every 100 ms, and a false result after 30 seconds fails the test; the condition is
        // always checked at least once.
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!condition.call()) {
            assertTrue(System.nanoTime() < deadline, "timed out");
            Thread.sleep(100);
        }
    }
}
