// Part of the stand-in server (not Paper's API): Paper's global and region schedulers. On Paper
// (not Folia) both run on the main thread, so here both queue on it.
package standin;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.function.Consumer;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/** Main-thread tasks in ticks; a delay below 1 counts as 1 (the next tick). */
final class StandInGlobalScheduler implements GlobalRegionScheduler, RegionScheduler {

    private final MainThread main;

    StandInGlobalScheduler(MainThread main) {
        this.main = main;
    }

    private ScheduledTask schedule(Plugin plugin, StandInTask.Kind kind, Consumer<ScheduledTask> task, long delay,
            long period) {
        StandInServer.validate(plugin);
        if (task == null) {
            throw new IllegalArgumentException("Task may not be null");
        }
        StandInTask scheduled = new StandInTask(plugin, kind, task, Math.max(0, period), null);
        main.schedule(scheduled, delay);
        return scheduled;
    }

    @Override
    public void execute(Plugin plugin, Runnable run) {
        schedule(plugin, StandInTask.Kind.GLOBAL, task -> run.run(), 1, 0);
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return schedule(plugin, StandInTask.Kind.GLOBAL, task, 1, 0);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        // A delay below 1 is accepted here, where Paper throws IllegalArgumentException.
        return schedule(plugin, StandInTask.Kind.GLOBAL, task, delayTicks, 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks,
            long periodTicks) {
        // A period below 1 becomes 1 and a low initial delay is accepted, where Paper throws
        // IllegalArgumentException for either.
        return schedule(plugin, StandInTask.Kind.GLOBAL, task, initialDelayTicks, Math.max(1, periodTicks));
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        main.cancel(task -> task.plugin == plugin && task.kind == StandInTask.Kind.GLOBAL);
    }

    @Override
    public void execute(Plugin plugin, World world, int chunkX, int chunkZ, Runnable run) {
        schedule(plugin, StandInTask.Kind.REGION, task -> run.run(), 1, 0);
    }

    @Override
    public ScheduledTask run(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task) {
        return schedule(plugin, StandInTask.Kind.REGION, task, 1, 0);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task,
            long delayTicks) {
        return schedule(plugin, StandInTask.Kind.REGION, task, delayTicks, 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, World world, int chunkX, int chunkZ,
            Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return schedule(plugin, StandInTask.Kind.REGION, task, initialDelayTicks, Math.max(1, periodTicks));
    }
}
