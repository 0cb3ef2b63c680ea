// Part of the stand-in server (not Paper's API): one scheduled task, on the main thread or async.
package standin;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/**
 * A task with Paper's life cycle: IDLE until it runs, RUNNING while it runs, then FINISHED (one-shot)
 * or IDLE again (repeating); cancel moves it to CANCELLED (or CANCELLED_RUNNING while it runs).
 * {@link #due} is a tick number for main-thread tasks and a {@link System#nanoTime()} for async ones.
 */
final class StandInTask implements ScheduledTask {

    /** Which scheduler a task came from (cancelTasks only touches its own kind). */
    enum Kind {
        GLOBAL, REGION, ENTITY, BUKKIT, ASYNC, BUKKIT_ASYNC
    }

    private static final AtomicInteger IDS = new AtomicInteger();
    private static final AtomicLong SEQUENCE = new AtomicLong();

    final Plugin plugin;
    final Kind kind;
    final int id = IDS.incrementAndGet();
    final long sequence = SEQUENCE.incrementAndGet();
    /** Ticks (main thread) or nanoseconds (async) between runs; 0 for a one-shot task. */
    final long period;
    /** Paper's retired callback for entity tasks, else null. */
    final Runnable retired;
    volatile long due;

    private final Consumer<ScheduledTask> body;
    private final AtomicReference<ExecutionState> state = new AtomicReference<>(ExecutionState.IDLE);

    StandInTask(Plugin plugin, Kind kind, Consumer<ScheduledTask> body, long period, Runnable retired) {
        this.plugin = plugin;
        this.kind = kind;
        this.body = body;
        this.period = period;
        this.retired = retired;
    }

    @Override
    public Plugin getOwningPlugin() {
        return plugin;
    }

    @Override
    public boolean isRepeatingTask() {
        return period > 0;
    }

    @Override
    public ExecutionState getExecutionState() {
        return state.get();
    }

    @Override
    public CancelledState cancel() {
        while (true) {
            ExecutionState current = state.get();
            switch (current) {
                case IDLE:
                    if (state.compareAndSet(current, ExecutionState.CANCELLED)) {
                        return CancelledState.CANCELLED_BY_CALLER;
                    }
                    break;
                case RUNNING:
                    if (!isRepeatingTask()) {
                        return CancelledState.RUNNING;
                    }
                    if (state.compareAndSet(current, ExecutionState.CANCELLED_RUNNING)) {
                        return CancelledState.NEXT_RUNS_CANCELLED;
                    }
                    break;
                case CANCELLED_RUNNING:
                    return CancelledState.NEXT_RUNS_CANCELLED_ALREADY;
                case CANCELLED:
                    return CancelledState.CANCELLED_ALREADY;
                default:
                    return CancelledState.ALREADY_EXECUTED;
            }
        }
    }

    /** True while the task will still run (now or later). */
    boolean isLive() {
        ExecutionState current = state.get();
        return current == ExecutionState.IDLE || current == ExecutionState.RUNNING;
    }

    /**
     * Runs the task once if it is not cancelled. Returns true when it should run again (a repeating
     * task still live after this run).
     */
    boolean execute() {
        if (!state.compareAndSet(ExecutionState.IDLE, ExecutionState.RUNNING)) {
            return false;
        }
        try {
            body.accept(this);
        } catch (Throwable thrown) {
            plugin.getLogger().log(Level.WARNING, "Task #" + id + " for " + plugin.getDescription().getFullName()
                    + " generated an exception", thrown);
        }
        if (isRepeatingTask() && state.compareAndSet(ExecutionState.RUNNING, ExecutionState.IDLE)) {
            return true;
        }
        if (!state.compareAndSet(ExecutionState.RUNNING, ExecutionState.FINISHED)) {
            state.compareAndSet(ExecutionState.CANCELLED_RUNNING, ExecutionState.CANCELLED);
        }
        return false;
    }

    @Override
    public String toString() {
        return "StandInTask{#" + id + " " + kind + " " + plugin.getName() + " " + state.get() + "}";
    }
}
