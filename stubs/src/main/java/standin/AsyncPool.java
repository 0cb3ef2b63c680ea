// Part of the stand-in server (not Paper's API): the threads async tasks run on.
package standin;

import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask.ExecutionState;

/**
 * Async tasks, as on Paper: one timer thread waits for each task's time, then a growing pool of
 * workers runs it. Every task stays listed until it is finished or cancelled, so
 * {@link #await(Duration)} can tell when nothing is running or due.
 */
final class AsyncPool {

    private final ScheduledExecutorService timer;
    private final ExecutorService workers;
    private final Set<StandInTask> tasks = ConcurrentHashMap.newKeySet();

    AsyncPool() {
        this.timer = Executors.newSingleThreadScheduledExecutor(daemon("Stand-in Async Timer"));
        this.workers = Executors.newCachedThreadPool(daemon("Stand-in Async Worker"));
    }

    private static ThreadFactory daemon(String name) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + " #" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    /** Runs the task after {@code delayNanos} (and then every {@code task.period} nanoseconds). */
    void schedule(StandInTask task, long delayNanos) {
        task.due = System.nanoTime() + Math.max(0, delayNanos);
        tasks.add(task);
        submit(task, delayNanos);
    }

    private void submit(StandInTask task, long delayNanos) {
        try {
            if (delayNanos <= 0) {
                workers.execute(() -> runOnce(task));
            } else {
                timer.schedule(() -> workers.execute(() -> runOnce(task)), delayNanos, TimeUnit.NANOSECONDS);
            }
        } catch (RejectedExecutionException stopped) {
            task.cancel();
            tasks.remove(task);
        }
    }

    private void runOnce(StandInTask task) {
        if (task.execute()) {
            task.due += task.period;
            submit(task, task.due - System.nanoTime());
        } else {
            tasks.remove(task);
        }
    }

    void cancel(Predicate<StandInTask> filter) {
        for (StandInTask task : tasks) {
            if (filter.test(task)) {
                task.cancel();
                if (task.getExecutionState() == ExecutionState.CANCELLED) {
                    tasks.remove(task);
                }
            }
        }
    }

    /** Waits until no task is running or due; false if that did not happen within {@code max}. */
    boolean await(Duration max) {
        long deadline = System.nanoTime() + max.toNanos();
        while (true) {
            boolean busy = false;
            long now = System.nanoTime();
            for (StandInTask task : tasks) {
                ExecutionState state = task.getExecutionState();
                if (state == ExecutionState.RUNNING || state == ExecutionState.CANCELLED_RUNNING
                        || (state == ExecutionState.IDLE && task.due - now <= 0)) {
                    busy = true;
                    break;
                }
                if (state == ExecutionState.CANCELLED || state == ExecutionState.FINISHED) {
                    tasks.remove(task);
                }
            }
            if (!busy) {
                return true;
            }
            if (System.nanoTime() - deadline > 0) {
                return false;
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    void shutdown() {
        for (StandInTask task : tasks) {
            task.cancel();
        }
        tasks.clear();
        timer.shutdownNow();
        workers.shutdown();
        try {
            if (!workers.awaitTermination(5, TimeUnit.SECONDS)) {
                workers.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
