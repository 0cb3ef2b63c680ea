// Part of the stand-in server (not Paper's API): Bukkit's scheduler over the same main thread and pool.
package standin;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Bukkit tasks: sync ones on the main thread in ticks, async ones on the pool. */
final class StandInBukkitScheduler implements BukkitScheduler {

    private final MainThread main;
    private final AsyncPool pool;
    private final Map<Integer, StandInTask> byId = new ConcurrentHashMap<>();

    StandInBukkitScheduler(MainThread main, AsyncPool pool) {
        this.main = main;
        this.pool = pool;
    }

    private BukkitTask sync(Plugin plugin, Runnable task, long delay, long period) {
        StandInServer.validate(plugin);
        StandInTask scheduled = new StandInTask(plugin, StandInTask.Kind.BUKKIT, handle -> task.run(),
                period > 0 ? period : 0, null);
        main.schedule(scheduled, delay);
        return remember(scheduled);
    }

    private BukkitTask remember(StandInTask scheduled) {
        byId.values().removeIf(old -> !old.isLive());
        byId.put(scheduled.id, scheduled);
        return new Handle(scheduled);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return sync(plugin, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        return sync(plugin, task, delayTicks, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        return sync(plugin, task, delayTicks, Math.max(1, periodTicks));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        StandInServer.validate(plugin);
        StandInTask scheduled = new StandInTask(plugin, StandInTask.Kind.BUKKIT_ASYNC, handle -> task.run(), 0,
                null);
        pool.schedule(scheduled, 0);
        return remember(scheduled);
    }

    @Override
    public void cancelTask(int taskId) {
        StandInTask task = byId.remove(taskId);
        if (task != null) {
            task.cancel();
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        main.cancel(task -> task.plugin == plugin && task.kind == StandInTask.Kind.BUKKIT);
        pool.cancel(task -> task.plugin == plugin && task.kind == StandInTask.Kind.BUKKIT_ASYNC);
    }

    /** The Bukkit view of a task. */
    private record Handle(StandInTask task) implements BukkitTask {

        @Override
        public int getTaskId() {
            return task.id;
        }

        @Override
        public Plugin getOwner() {
            return task.plugin;
        }

        @Override
        public boolean isSync() {
            return task.kind == StandInTask.Kind.BUKKIT;
        }

        @Override
        public boolean isCancelled() {
            return task.isCancelled();
        }

        @Override
        public void cancel() {
            task.cancel();
        }
    }
}
