// Stand-in for Paper's API: io.papermc.paper.threadedregions.scheduler.ScheduledTask.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

/** A task handed to one of Paper's region-aware schedulers. */
public interface ScheduledTask {

    Plugin getOwningPlugin();

    boolean isRepeatingTask();

    /** Cancels the task; a running one-shot finishes, a running repeating task stops after this run. */
    CancelledState cancel();

    ExecutionState getExecutionState();

    default boolean isCancelled() {
        ExecutionState state = getExecutionState();
        return state == ExecutionState.CANCELLED || state == ExecutionState.CANCELLED_RUNNING;
    }

    /** Outcome of {@link #cancel()}. */
    enum CancelledState {
        CANCELLED_BY_CALLER,
        CANCELLED_ALREADY,
        RUNNING,
        ALREADY_EXECUTED,
        NEXT_RUNS_CANCELLED,
        NEXT_RUNS_CANCELLED_ALREADY
    }

    /** Where the task is in its life. */
    enum ExecutionState {
        IDLE,
        RUNNING,
        CANCELLED_RUNNING,
        CANCELLED,
        FINISHED
    }
}
