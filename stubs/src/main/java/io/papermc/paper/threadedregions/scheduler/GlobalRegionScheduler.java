// Stand-in for Paper's API: io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Server-wide tasks on the main thread; times in ticks. */
public interface GlobalRegionScheduler {

    void execute(Plugin plugin, Runnable run);

    /** Runs at the next tick. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task);

    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks);

    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks,
            long periodTicks);

    void cancelTasks(Plugin plugin);
}
