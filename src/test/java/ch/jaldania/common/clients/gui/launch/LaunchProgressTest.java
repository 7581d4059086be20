/*
 * Checks LaunchProgress, which tracks startup parts made through its inner PartBuilder. The tests
 * cover three things: overall progress weighs each part by the duration it is given, a failing
 * task fails every part built on it, and finishing cancels a popup whose show task is still queued
 * on a blocked JavaFX thread. Each test calls markFinished on its LaunchProgress at the end.
 */
package ch.jaldania.common.clients.gui.launch;

import ch.jaldania.TestFxThread;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LaunchProgressTest {

    @Test
    void progressWeighsEachPartByItsAverageDuration() {
        // The first argument is CompletableFuture::runAsync, so any task handed to it runs on the
        // common ForkJoinPool rather than on the calling thread.
        final LaunchProgress launchProgress = new LaunchProgress(CompletableFuture::runAsync, CompletableFuture::new);
        final LaunchProgressPart<Void> quick = launchProgress.new PartBuilder("quick", 100).buildManuallyCompletable();
        final LaunchProgressPart<Void> slow = launchProgress.new PartBuilder("slow", 300).buildManuallyCompletable();
        assertEquals(0.0, launchProgress.getProgress().get());

        quick.markStarted().markCompleted(null);
        // The weights sum to 100 + 300 = 400, so completing only the quick part gives 100 / 400 =
        // 0.25.
        assertEquals(0.25, launchProgress.getProgress().get());

        slow.markStarted();
        // A running part reports less than its full weight, so overall progress can only reach 1.0
        // through markCompleted.
        assertTrue(slow.getCurrentProgress() < 300, "a running part never reaches its full weight");
        slow.markCompleted(null);
        // With both parts complete, the result is (100 + 300) / 400 = 1.0.
        assertEquals(1.0, launchProgress.getProgress().get());
        launchProgress.markFinished();
    }

    @Test
    void aFailingTaskFailsItsPartAndThePartsThatAwaitIt() {
        final LaunchProgress launchProgress = new LaunchProgress(CompletableFuture::runAsync, CompletableFuture::new);
        final Supplier<String> brokenTask = () -> {
            throw new IllegalStateException("broken");
        };
        final LaunchProgressPart<String> failing = launchProgress.new PartBuilder("failing", 100).build(brokenTask);
        // awaitingIt depends on failing directly. awaitingTwo depends on an already completed part
        // and on failing, so the failure must win over the completed input.
        final LaunchProgressPart<String> awaitingIt = launchProgress.new PartBuilder("awaiting it", 100).build(failing, value -> value);
        final LaunchProgressPart<String> awaitingTwo = launchProgress.new PartBuilder("awaiting two", 100)
                .build(launchProgress.newCompletedLaunchProgressPart(), failing, (none, value) -> value);

        for (LaunchProgressPart<String> part : List.of(failing, awaitingIt, awaitingTwo)) {
            // get wraps the failure in ExecutionException, and the cause must carry the task's own
            // message for every part. The timeout keeps a part that never completes from hanging
            // the test.
            final ExecutionException failure = assertThrows(ExecutionException.class, () -> part.toCompletableFuture().get(10, TimeUnit.SECONDS));
            assertEquals("broken", failure.getCause().getMessage());
        }
        launchProgress.markFinished();
    }

    @Test
    void aPopupQueuedBeforeFinishingIsNotShownAfterIt() throws Exception {
        TestFxThread.start();
        final CountDownLatch fxThreadReleased = new CountDownLatch(1);
        // Blocks the FX thread on the latch, so anything LaunchProgress hands to Platform.runLater
        // waits behind this task.
        Platform.runLater(() -> {
            try {
                fxThreadReleased.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        final LaunchProgress launchProgress = new LaunchProgress(CompletableFuture::runAsync, CompletableFuture::new);
        // The part is never completed, so the launch is still unfinished when its one-second popup
        // timer fires.
        launchProgress.new PartBuilder("slow", 1000).buildManuallyCompletable();
        // The popup task is queued on the busy FX thread after one second.
        Thread.sleep(1500);
        // markFinished runs while the popup task is still queued. Releasing the latch afterwards
        // lets that task run, and it must then show no window titled Starting.
        launchProgress.markFinished();
        fxThreadReleased.countDown();

        assertFalse(TestFxThread.call(() -> Window.getWindows().stream()
                .anyMatch(window -> window.isShowing() && "Starting".equals(((Stage) window).getTitle()))));
    }
}
