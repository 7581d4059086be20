package ch.jaldania.common.clients.gui.launch;

import ch.jaldania.architecture.ActualValueIsThreadSafe;
import ch.jaldania.architecture.GuardedBy;
import ch.jaldania.architecture.GuardedByLock;
import ch.jaldania.architecture.NotThreadSafe;
import ch.jaldania.architecture.NotThreadSafeReason;
import ch.jaldania.common.services.Constants;

import java.lang.invoke.MethodHandles;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("CodeBlock2Expr")
public class LaunchProgress {

  private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  private static final int PROGRESS_INDICATION_POPUP_DELAY = 1000;
  private static final int PROGRESS_UPDATE_INTERVAL = 100;
  private static final double ALMOST_COMPLETED_PERCENTAGE = 0.9;

  @ActualValueIsThreadSafe
  private final List<LaunchProgressPart<?>> parts = Collections.synchronizedList(new ArrayList<>()); // a synchronizedList is a View of the underlying list. So no need to provide getters for this variable. Use the synchronized methods
  @ActualValueIsThreadSafe
  private final List<LaunchProgressPart<?>> fxParts = Collections.synchronizedList(new ArrayList<>()); // a synchronizedList is a View of the underlying list. So no need to provide getters for this variable. Use the synchronized methods
  @ActualValueIsThreadSafe
  private final SimpleDoubleProperty progress = new SimpleDoubleProperty(0.0);
  private final ZonedDateTime start = ZonedDateTime.now();

  private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
  private final Function<Runnable, CompletionStage<Void>> asyncRunner;
  private final Supplier<CompletableFuture<?>> completableFutureSupplier;
  @GuardedBy(lock = GuardedByLock.THIS)
  @Nullable
  private volatile LaunchProgressGui launchProgressGui = null;

  public LaunchProgress(final Function<Runnable, CompletionStage<Void>> asyncRunner, final Supplier<CompletableFuture<?>> completableFutureSupplier) {
    this.asyncRunner = asyncRunner;
    this.completableFutureSupplier = completableFutureSupplier;

    // Only show the progress indication after a couple of milliseconds so that the user doesn't see the progress bar when it loads so fast anyways
    scheduler.schedule(() -> {
      // Both the check and the creation of the GUI happen on the FX thread, one second after
      // construction.
      Platform.runLater(() -> {
        if (!isAlmostFinished()) {
          // This shares the monitor with markFinished, which shuts the scheduler down first, so no
          // GUI is created once markFinished has run.
          synchronized (this) { // synchronize with markFinished()
            if (!scheduler.isShutdown()) {
              launchProgressGui = new LaunchProgressGui(this);
            }
          }
        }
      });
    }, PROGRESS_INDICATION_POPUP_DELAY, TimeUnit.MILLISECONDS);
    // Update the (weighted) progress every 100 ms
    scheduler.scheduleAtFixedRate(this::updateProgress, PROGRESS_UPDATE_INTERVAL, PROGRESS_UPDATE_INTERVAL, TimeUnit.MILLISECONDS);
  }

  /**
   * Returns <code>true</code> if the {@link LaunchProgress} is almost completed because the progress bar will not be shown then.
   * @return <code>true</code> if the {@link LaunchProgress} is almost completed or <code>false</code> if not.
   */
  private boolean isAlmostFinished() {
    int completedOrFxThreadCount = 0;
    int total = 0;
    // Iterate over a copy so that parts added concurrently by other threads don't break the loop.
    for (final LaunchProgressPart<?> part : new ArrayList<>(parts)) {
      final int averageTaskDuration = part.getAverageTaskDuration();
      // FX-thread parts count as done, because while they run the FX thread is busy and the popup
      // could not render anyway.
      final boolean completedOrFxThread = part.toCompletableFuture().isDone() || fxParts.contains(part);
      if (completedOrFxThread) {
        completedOrFxThreadCount += averageTaskDuration;
      }
      total += averageTaskDuration;
    }
    // The comparison is weighted by expected duration, not by part count. Parts with a total of
    // 1000 need more than 900 done or on the FX thread. With no parts, 0 > 0 is false, so the GUI
    // is still shown.
    final boolean isAlmostFinished = completedOrFxThreadCount > ALMOST_COMPLETED_PERCENTAGE * total;
    if (isAlmostFinished) {
      logger.debug("No progress bar showing as it's already {}/{} done (or on the FX thread)", completedOrFxThreadCount, total);
    }
    return isAlmostFinished;
  }

  public <R> LaunchProgressPart<R> newLaunchProgressPart(final String description, final int averageTaskDuration) {
    // This is an unchecked cast. The supplier's future must be fresh and untyped for each part.
    return new LaunchProgressPart<>(description, averageTaskDuration, (CompletableFuture<R>) completableFutureSupplier.get());
  }

  public LaunchProgressPart<Void> newCompletedLaunchProgressPart() {
    // Weight 0 means this part never moves the weighted progress.
    final LaunchProgressPart<Void> alreadyCompleted = newLaunchProgressPart("Already Completed", 0);
    alreadyCompleted.markStarted();
    alreadyCompleted.markCompleted(Constants.VOID);
    return alreadyCompleted;
  }

  private <R, L extends LaunchProgressPart<R>> L addPart(final L part, final boolean onFxThread) {
    parts.add(part);
    if (onFxThread) {
      fxParts.add(part);
    }
    updateProgress();
    // Recompute the progress immediately when the part finishes, instead of waiting for the next
    // 100 ms tick.
    part.toCompletableFuture().whenComplete((o, e) -> updateProgress());
    return part;
  }

  private synchronized void updateProgress() {
    int completed = 0;
    int total = 0;
    for (final LaunchProgressPart<?> part : new ArrayList<>(parts)) {
      completed += part.getCurrentProgress();
      total += part.getAverageTaskDuration();
    }
    // If no parts exist or all weights are 0, total is 0. The division then yields NaN, not an
    // exception.
    progress.set((double) completed / total);
  }

  public ReadOnlyDoubleProperty getProgress() {
    return progress;
  }

  public void markFinished() {
    final ZonedDateTime now = ZonedDateTime.now();
    logger.info("Total loading of GUI took " + start.until(now, ChronoUnit.MILLIS) + "ms");

    // Stops future ticks and a pending popup; a popup task that is already queued on the FX thread
    // sees the shutdown and creates no GUI.
    scheduler.shutdown();
    synchronized (this) {
      // Read the volatile field once and clear it under the lock so hide is called at most once
      // per GUI.
      final LaunchProgressGui currentLaunchProgressGui = launchProgressGui;
      if (currentLaunchProgressGui != null) {
        currentLaunchProgressGui.hide();
        launchProgressGui = null;
      }
    }
  }

  @Override
  public String toString() {
    return "LaunchProgress{" +
           "parts=" + parts +
           ", fxParts=" + fxParts +
           ", progress=" + progress +
           ", start=" + start +
           ", launchProgressGui=" + launchProgressGui +
           '}';
  }

  @NotThreadSafe(reason = NotThreadSafeReason.onlyUsedLocally)
  public class PartBuilder {
    private final String description;
    private final int averageTaskDuration;
    private boolean onFxThread = false;

    public PartBuilder(final String description, final int averageTaskDuration) {
      this.description = description;
      this.averageTaskDuration = averageTaskDuration;
    }

    public PartBuilder runOnFxThread() {
      onFxThread = true;
      return this;
    }

    public <R> LaunchProgressPart<R> buildManuallyCompletable() {
      // Registering before the task runs means the part's weight counts toward the total from the
      // start.
      return addPart(newLaunchProgressPart(getDescription(), averageTaskDuration), onFxThread);
    }

    public <R> LaunchProgressPart<R> build(final Supplier<R> task) {
      return runTask(buildManuallyCompletable(), task);
    }

    public LaunchProgressPart<Void> build(final Runnable task) {
      return build(() -> {
        task.run();
        return Constants.VOID;
      });
    }

    public <T> void build(final LaunchProgressPart<T> toAwait, final Consumer<T> task) {
      build(toAwait, t -> {
        task.accept(t);
        return Constants.VOID;
      });
    }

    public <T, R> LaunchProgressPart<R> build(final LaunchProgressPart<T> toAwait, final Function<T, R> task) {
      final LaunchProgressPart<R> part = buildManuallyCompletable();
      // The task is scheduled only when toAwait succeeds. If it fails, this part fails with it.
      toAwait.toCompletableFuture().thenAccept(t -> runTask(part, () -> task.apply(t)))
          .exceptionally(exception -> failPart(part, exception));
      return part;
    }

    public <T1, T2> void build(final LaunchProgressPart<T1> toAwait1, final LaunchProgressPart<T2> toAwait2, final BiConsumer<T1, T2> task) {
      build(toAwait1, toAwait2, (t1, t2) -> {
        task.accept(t1, t2);
        return Constants.VOID;
      });
    }

    public <T1, T2, R> LaunchProgressPart<R> build(final LaunchProgressPart<T1> toAwait1, final LaunchProgressPart<T2> toAwait2, final BiFunction<T1, T2, R> task) {
      final LaunchProgressPart<R> part = buildManuallyCompletable();
      // Both parts are awaited one after another. The task runs only if both succeed, and a
      // failure of either fails the part.
      toAwait1.toCompletableFuture().thenCompose(t1 -> toAwait2.toCompletableFuture().thenAccept(t2 -> runTask(part, () -> task.apply(t1, t2))))
          .exceptionally(exception -> failPart(part, exception));
      return part;
    }

    public <T1, T2, T3> void build(final LaunchProgressPart<T1> toAwait1, final LaunchProgressPart<T2> toAwait2, final LaunchProgressPart<T3> toAwait3, final TriConsumer<T1, T2, T3> task) {
      // No part is registered for this case, so it adds nothing to the progress and cannot be
      // awaited.
      toAwait1.toCompletableFuture().thenAccept(t1 -> toAwait2.toCompletableFuture().thenAccept(t2 -> toAwait3.toCompletableFuture().thenAccept(t3 -> runAsync(() -> task.accept(t1, t2, t3)))));
    }

    private String getDescription() {
      // The FX suffix is part of the part's description and of the error log text.
      return description + (onFxThread ? " (FX thread)" : "");
    }

    /**
     * An exception in the task completes the part's future exceptionally, so the parts awaiting it
     * fail too.
     */
    private <R> LaunchProgressPart<R> runTask(final LaunchProgressPart<R> part, final Supplier<R> task) {
      runAsync(() -> {
        try {
          part.markStarted();
          part.markCompleted(task.get());
        } catch (final Throwable exception) {
          failPart(part, exception);
        }
      });
      return part;
    }

    private Void failPart(final LaunchProgressPart<?> part, final Throwable exception) {
      part.toCompletableFuture().completeExceptionally(exception);
      return Constants.VOID;
    }

    private void runAsync(final Runnable runnable) {
      if (onFxThread) {
        // FX tasks go through Platform.runLater, which has no exceptionally handler, so their
        // exceptions are not logged here.
        Platform.runLater(runnable);
      } else {
        // Failures of the asynchronous runner are logged and swallowed. The part's future is
        // unaffected.
        asyncRunner.apply(runnable).exceptionally(exception -> {
          logger.error("Exception while running " + getDescription(), exception);
          return Constants.VOID;
        });
      }
    }

    @Override
    public String toString() {
      return "PartBuilder{" +
             "description='" + description + '\'' +
             ", averageTaskDuration=" + averageTaskDuration +
             ", onFxThread=" + onFxThread +
             '}';
    }
  }

  @FunctionalInterface
  public interface TriConsumer<T, U, V> {

    /**
     * Performs this operation on the given arguments.
     *
     * @param t the first input argument
     * @param u the second input argument
     * @param v the third input argument
     */
    void accept(T t, U u, V v);
  }
}
