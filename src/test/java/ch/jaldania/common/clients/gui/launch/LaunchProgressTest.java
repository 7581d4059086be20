package ch.jaldania.common.clients.gui.launch;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LaunchProgressTest {

    @Test
    void progressWeighsEachPartByItsAverageDuration() {
        final LaunchProgress launchProgress = new LaunchProgress(CompletableFuture::runAsync, CompletableFuture::new);
        final LaunchProgressPart<Void> quick = launchProgress.new PartBuilder("quick", 100).buildManuallyCompletable();
        final LaunchProgressPart<Void> slow = launchProgress.new PartBuilder("slow", 300).buildManuallyCompletable();
        assertEquals(0.0, launchProgress.getProgress().get());

        quick.markStarted().markCompleted(null);
        assertEquals(0.25, launchProgress.getProgress().get());

        slow.markStarted();
        assertTrue(slow.getCurrentProgress() < 300, "a running part never reaches its full weight");
        slow.markCompleted(null);
        assertEquals(1.0, launchProgress.getProgress().get());
        launchProgress.markFinished();
    }
}
