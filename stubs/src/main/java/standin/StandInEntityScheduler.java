// Part of the stand-in server (not Paper's API): Paper's per-entity scheduler.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/**
 * Main-thread tasks tied to one entity. When the entity is removed (or the player quits), the
 * scheduler retires: pending tasks are dropped and their retired callbacks run instead. A
 * returning player's scheduler takes tasks again.
 */
final class StandInEntityScheduler implements EntityScheduler {

    private final MainThread main;
    private final List<StandInTask> pending = new ArrayList<>();
    private boolean retired;

    StandInEntityScheduler(MainThread main) {
        this.main = main;
    }

    private synchronized StandInTask schedule(Plugin plugin, Consumer<ScheduledTask> task, Runnable retiredCallback,
            long delay, long period) {
        StandInServer.validate(plugin);
        if (task == null) {
            throw new IllegalArgumentException("Task may not be null");
        }
        if (retired) {
            return null;
        }
        pending.removeIf(old -> !old.isLive());
        StandInTask scheduled = new StandInTask(plugin, StandInTask.Kind.ENTITY, task, period, retiredCallback);
        pending.add(scheduled);
        main.schedule(scheduled, delay);
        return scheduled;
    }

    @Override
    public boolean execute(Plugin plugin, Runnable run, Runnable retiredCallback, long delay) {
        return schedule(plugin, task -> run.run(), retiredCallback, delay, 0) != null;
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retiredCallback) {
        return schedule(plugin, task, retiredCallback, 1, 0);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retiredCallback,
            long delayTicks) {
        return schedule(plugin, task, retiredCallback, delayTicks, 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retiredCallback,
            long initialDelayTicks, long periodTicks) {
        return schedule(plugin, task, retiredCallback, initialDelayTicks, Math.max(1, periodTicks));
    }

    /** The entity left: drop the pending tasks and run their retired callbacks. */
    void retire() {
        List<StandInTask> dropped;
        synchronized (this) {
            retired = true;
            dropped = new ArrayList<>(pending);
            pending.clear();
        }
        for (StandInTask task : dropped) {
            if (!task.isLive()) {
                continue;
            }
            task.cancel();
            if (task.retired != null) {
                try {
                    task.retired.run();
                } catch (Throwable thrown) {
                    task.plugin.getLogger().log(Level.WARNING, "Retired callback of task #" + task.id
                            + " generated an exception", thrown);
                }
            }
        }
    }

    /** The entity is back (a returning player). */
    synchronized void reactivate() {
        retired = false;
    }
}
