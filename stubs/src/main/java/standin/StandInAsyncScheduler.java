// Part of the stand-in server (not Paper's API): Paper's async scheduler.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Tasks on the async pool, timed in real time. */
final class StandInAsyncScheduler implements AsyncScheduler {

    private final AsyncPool pool;

    StandInAsyncScheduler(AsyncPool pool) {
        this.pool = pool;
    }

    private ScheduledTask schedule(Plugin plugin, Consumer<ScheduledTask> task, long delayNanos, long periodNanos) {
        StandInServer.validate(plugin);
        if (task == null) {
            throw new IllegalArgumentException("Task may not be null");
        }
        StandInTask scheduled = new StandInTask(plugin, StandInTask.Kind.ASYNC, task, periodNanos, null);
        pool.schedule(scheduled, delayNanos);
        return scheduled;
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        return schedule(plugin, task, 0, 0);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
        return schedule(plugin, task, unit.toNanos(delay), 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period,
            TimeUnit unit) {
        if (period <= 0) {
            throw new IllegalArgumentException("Period may not be <= 0");
        }
        return schedule(plugin, task, unit.toNanos(initialDelay), unit.toNanos(period));
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        pool.cancel(task -> task.plugin == plugin && task.kind == StandInTask.Kind.ASYNC);
    }
}
