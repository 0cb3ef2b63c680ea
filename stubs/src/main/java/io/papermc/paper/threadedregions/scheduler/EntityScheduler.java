// Stand-in for Paper's API: io.papermc.paper.threadedregions.scheduler.EntityScheduler.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/**
 * Tasks that follow one entity; times in ticks. If the entity is removed first, the task does not
 * run and its {@code retired} callback (when not null) runs instead.
 */
public interface EntityScheduler {

    /** Runs {@code run} after {@code delay} ticks; false if the entity is already removed. */
    boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay);

    /** Runs at the next tick; null if the entity is already removed. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);

    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks);

    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
            long initialDelayTicks, long periodTicks);
}
