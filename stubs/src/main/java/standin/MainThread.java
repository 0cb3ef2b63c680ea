// Part of the stand-in server (not Paper's API): the one main ("Server") thread and its tick queue.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The main thread. It waits for jobs (code to run now, such as "run 5 ticks") and, once
 * {@link #startTicking()} was called, also runs a tick every 50 ms. A tick advances the tick
 * counter, runs the per-tick hook, then every task due at that tick in scheduling order.
 */
final class MainThread {

    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    private final Thread thread;
    private final Logger logger;
    private final Runnable tickHook;
    private final LinkedBlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final PriorityQueue<StandInTask> queue = new PriorityQueue<>(
            Comparator.comparingLong((StandInTask task) -> task.due).thenComparingLong(task -> task.sequence));
    private volatile boolean running = true;
    private volatile boolean ticking;
    private volatile long currentTick;

    MainThread(Logger logger, Runnable tickHook) {
        this.logger = logger;
        this.tickHook = tickHook;
        this.thread = new Thread(this::loop, "Server thread");
        this.thread.setDaemon(true);
        this.thread.start();
    }

    boolean isMainThread() {
        return Thread.currentThread() == thread;
    }

    long currentTick() {
        return currentTick;
    }

    /** Real-time mode: from now on a tick runs every 50 ms. */
    void startTicking() {
        ticking = true;
        jobs.add(() -> { });
    }

    boolean isTicking() {
        return ticking;
    }

    private void loop() {
        long nextTick = System.nanoTime();
        while (running) {
            try {
                Runnable job;
                if (ticking) {
                    long wait = nextTick - System.nanoTime();
                    if (wait <= 0) {
                        runTick();
                        nextTick += TICK_NANOS;
                        // After a long pause, do not rush to catch up more than a second.
                        if (System.nanoTime() - nextTick > 20 * TICK_NANOS) {
                            nextTick = System.nanoTime();
                        }
                        continue;
                    }
                    job = jobs.poll(wait, TimeUnit.NANOSECONDS);
                } else {
                    job = jobs.poll(100, TimeUnit.MILLISECONDS);
                    nextTick = System.nanoTime();
                }
                if (job != null) {
                    job.run();
                }
            } catch (InterruptedException stop) {
                return;
            } catch (Throwable thrown) {
                logger.log(Level.SEVERE, "Exception on the main thread", thrown);
            }
        }
    }

    /** Runs one tick; call only on the main thread. */
    void runTick() {
        currentTick++;
        try {
            tickHook.run();
        } catch (Throwable thrown) {
            logger.log(Level.SEVERE, "Exception in the tick", thrown);
        }
        while (true) {
            StandInTask task;
            synchronized (queue) {
                task = queue.peek();
                if (task == null || task.due > currentTick) {
                    return;
                }
                queue.poll();
            }
            if (task.execute()) {
                task.due = currentTick + task.period;
                synchronized (queue) {
                    queue.add(task);
                }
            }
        }
    }

    /** Queues a task to run {@code delayTicks} ticks from now (at least the next tick). */
    void schedule(StandInTask task, long delayTicks) {
        task.due = currentTick + Math.max(1, delayTicks);
        synchronized (queue) {
            queue.add(task);
        }
    }

    /** Cancels every queued task the filter picks. */
    void cancel(Predicate<StandInTask> filter) {
        List<StandInTask> picked = new ArrayList<>();
        synchronized (queue) {
            for (StandInTask task : queue) {
                if (filter.test(task)) {
                    picked.add(task);
                }
            }
            queue.removeAll(picked);
        }
        for (StandInTask task : picked) {
            task.cancel();
        }
    }

    /** Runs {@code ticks} ticks back to back on the main thread; the caller waits. */
    void tick(int ticks) {
        run(() -> {
            for (int i = 0; i < ticks; i++) {
                runTick();
            }
        });
    }

    void run(Runnable action) {
        call(() -> {
            action.run();
            return null;
        });
    }

    /** Runs the action on the main thread (inline when already there) and returns its result. */
    <T> T call(Callable<T> action) {
        if (isMainThread()) {
            try {
                return action.call();
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        if (!running) {
            throw new IllegalStateException("The server has stopped");
        }
        FutureTask<T> future = new FutureTask<>(action);
        jobs.add(future);
        try {
            return future.get();
        } catch (java.util.concurrent.CancellationException e) {
            throw new IllegalStateException("The server stopped before the job ran", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for the main thread", e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(cause);
        }
    }

    /** Queues the action for the main thread without waiting. */
    void execute(Runnable action) {
        if (running) {
            jobs.add(action);
        }
    }

    /** Stops the thread (queued tasks are dropped). */
    void shutdown() {
        running = false;
        if (!isMainThread()) {
            try {
                thread.join(TimeUnit.SECONDS.toMillis(10));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Anyone still waiting for a job gets a cancellation instead of waiting forever.
        Runnable left;
        while ((left = jobs.poll()) != null) {
            if (left instanceof FutureTask<?> future) {
                future.cancel(false);
            }
        }
    }
}
