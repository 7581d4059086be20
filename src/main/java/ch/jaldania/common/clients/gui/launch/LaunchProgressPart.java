/*
 * Tracks one launch step: its description, an expected duration in milliseconds, the future that
 * carries its result, and a start time that markStarted sets once. getCurrentProgress turns the
 * time elapsed since start into an eased estimate that stays below the expected duration while the
 * future is pending, and reports the full duration once it is done. On success, the completion
 * handler logs the start offset and the run time.
 */
package ch.jaldania.common.clients.gui.launch;

import java.lang.invoke.MethodHandles;
import java.text.DecimalFormat;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LaunchProgressPart<R> {

  private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  private final String description;
  private final int averageTaskDuration;
  /**
   * Set when the class is initialized, so start offsets are measured from the first use of this
   * class.
   */
  private static final ZonedDateTime APP_LAUNCH_TIME = ZonedDateTime.now();
  @Nullable
  private volatile ZonedDateTime start;

  private final CompletableFuture<R> task;

  LaunchProgressPart(final String description, final int averageTaskDuration, final CompletableFuture<R> completableFuture) {
    this.description = description;
    this.averageTaskDuration = averageTaskDuration;
    this.task = completableFuture;
    this.task.whenComplete((@Nullable final Object o, @Nullable final Throwable exception) -> {
      if (exception == null) {
        logTime();
      } else {
        // the caller of the operation handles the failure; this is just additional logging
        logger.error(description + " failed", exception);
      }
    });
  }

  public CompletableFuture<R> toCompletableFuture() {
    return task;
  }

  public LaunchProgressPart<R> markStarted() {
    // A part can be started only once; a second call throws.
    if (start != null) throw new IllegalStateException("Start time was already set");
    start = ZonedDateTime.now();
    return this;
  }

  public void markCompleted(final R value) {
    task.complete(value);
  }

  public int getAverageTaskDuration() {
    return averageTaskDuration;
  }

  public int getCurrentProgress() {
    final ZonedDateTime start = this.start;

    // A done future counts fully, whether it succeeded or failed, and this check comes before the
    // start check.
    if (task.isDone()) return averageTaskDuration;
    if (start == null) return 0;

    final long currentProgress = start.until(ZonedDateTime.now(), ChronoUnit.MILLIS);
    final double currentLinearRelativeProgress = (double) currentProgress / averageTaskDuration;
    // eases towards 1 so the progress never reaches the end before the task completes
    final double currentFeltRelativeProgress = 1.0 - 1.0 / Math.pow(currentLinearRelativeProgress / 3.0 + 1.0, 5);
    return (int) (currentFeltRelativeProgress * averageTaskDuration);
  }

  private void logTime() {
    final ZonedDateTime start = this.start;
    if (start == null) throw new IllegalStateException("Start time not set");
    final ZonedDateTime now = ZonedDateTime.now();
    logDuration(APP_LAUNCH_TIME.until(start, ChronoUnit.MILLIS), start.until(now, ChronoUnit.MILLIS));
  }

  protected void logDuration(final long startOffsetInMillis, final long durationInMillis) {
    // The speed factor is actual over expected time, so 1.500 means the step took half again as
    // long as expected.
    logger.debug("{} started after {}ms and took {}ms (speed factor: {})",
                 description,
                 startOffsetInMillis,
                 durationInMillis,
                 new DecimalFormat("0.000").format((double) durationInMillis / averageTaskDuration)
    );
  }

  @Override
  public String toString() {
    return "LaunchProgressPart{" +
           "description='" + description + '\'' +
           ", averageTaskDuration=" + averageTaskDuration +
           ", start=" + start +
           ", task=" + task +
           '}';
  }
}
