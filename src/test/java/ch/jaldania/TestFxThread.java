package ch.jaldania;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Starts the JavaFX toolkit once per test JVM and runs actions on its thread; needs a display.
 */
public final class TestFxThread {
    private TestFxThread() {
    }

    public static void start() {
        try {
            // startup throws IllegalStateException when the toolkit is already running, and this
            // catch ignores it.
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // another test class of this JVM started it
        }
    }

    public static <T> T call(Callable<T> action) throws Exception {
        start();
        final FutureTask<T> task = new FutureTask<>(action);
        Platform.runLater(task);
        // Waits at most 10 seconds. An exception from the action arrives wrapped in
        // ExecutionException; a timeout raises TimeoutException.
        return task.get(10, TimeUnit.SECONDS);
    }
}
