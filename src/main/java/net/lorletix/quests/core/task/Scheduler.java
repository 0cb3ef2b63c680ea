package net.lorletix.quests.core.task;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * A thin facade over the Paper/Folia region-aware task schedulers.
 *
 * <p><strong>Which scheduler is the right one?</strong> Pick by the data the work touches:</p>
 * <ul>
 *   <li>{@link #entity} / {@link #entityLater} — anything about one living thing (health,
 *       effects, teleporting, attributes, inventory). Follows the entity's region.</li>
 *   <li>{@link #region} — block reads/writes, container access, or spawning entities at a
 *       location. Runs on the region owning that location.</li>
 *   <li>{@link #global} — server-wide things only.</li>
 *   <li>{@link #async} / {@link #asyncLater} / {@link #asyncTimer} — blocking work that
 *       never touches live game state.</li>
 * </ul>
 *
 * <p><strong>Lifecycle.</strong> Global, region and async tasks are tracked and cancelled
 * by {@link #cancelAll()}; entity tasks are not tracked.</p>
 */
public final class Scheduler {

    private final Plugin plugin;
    /** Live tasks to cancel on disable. Completed tasks are pruned lazily. */
    private final Set<ScheduledTask> tracked = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Repeating (timer) tasks only, for telemetry. Cancelled timers are filtered out
     * by {@link #timerCount()}.
     */
    private final Set<ScheduledTask> timers = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final boolean folia;

    public Scheduler(Plugin plugin) {
        this.plugin = plugin;
        this.folia = detectFolia();
    }

    /** Folia's entry point; present on Folia and absent on Paper/Spigot. */
    private static boolean detectFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException notFolia) {
            return false;
        }
    }

    /** Whether the server is running Folia. */
    public boolean isFolia() {
        return folia;
    }

    // ---- global ----

    /** Runs on the global region — server-wide state only. Once the plug-in is disabled, runs at once. */
    public void global(Runnable task) {
        if (!plugin.isEnabled()) {
            task.run();
            return;
        }
        track(Bukkit.getGlobalRegionScheduler().run(plugin, t -> task.run()));
    }

    /** Runs on the global region after {@code delayTicks}. */
    public void globalLater(Runnable task, long delayTicks) {
        // Delays of 0 or less run immediately, so runDelayed only ever gets a positive delay.
        if (delayTicks <= 0) {
            global(task);
            return;
        }
        track(Bukkit.getGlobalRegionScheduler().runDelayed(plugin, t -> task.run(), delayTicks));
    }

    /** Repeating task on the global region; the caller keeps the handle to cancel it. */
    public ScheduledTask globalTimer(Runnable task, long delayTicks, long periodTicks) {
        ScheduledTask handle = Bukkit.getGlobalRegionScheduler()
                .runAtFixedRate(plugin, t -> task.run(), Math.max(1, delayTicks), Math.max(1, periodTicks));
        track(handle);
        // Timers go in both sets: tracked so cancelAll() stops them, timers only for the count.
        timers.add(handle);
        return handle;
    }

    // ---- async (no live-state access) ----

    /** Runs off the main thread "now" with no live-state access. */
    public void async(Runnable task) {
        track(Bukkit.getAsyncScheduler().runNow(plugin, t -> task.run()));
    }

    /** Runs off the main thread after a real-time delay. */
    public void asyncLater(Runnable task, long delayMillis) {
        if (delayMillis <= 0) {
            async(task);
            return;
        }
        track(Bukkit.getAsyncScheduler().runDelayed(plugin, t -> task.run(), delayMillis, TimeUnit.MILLISECONDS));
    }

    /** Repeating off-thread task; the caller keeps the handle to cancel it. */
    public ScheduledTask asyncTimer(Runnable task, long delayMillis, long periodMillis) {
        ScheduledTask handle = Bukkit.getAsyncScheduler()
                .runAtFixedRate(plugin, t -> task.run(), Math.max(1, delayMillis),
                        Math.max(1, periodMillis), TimeUnit.MILLISECONDS);
        track(handle);
        timers.add(handle);
        return handle;
    }

    // ---- entity / player ----

    /** Runs on the region that owns {@code entity}; dropped if the entity has been removed. */
    public void entity(Entity entity, Runnable task) {
        // Without an entity the task still runs, on the global region.
        if (entity == null) {
            global(task);
            return;
        }
        // Paper fast path: already on the main thread and the entity still there, run inline.
        if (!folia && Bukkit.isPrimaryThread() && entity.isValid()) {
            task.run();
            return;
        }
        // The null retired callback means nothing runs if the entity is removed first. Entity
        // tasks are not tracked, so cancelAll() cannot stop them.
        entity.getScheduler().run(plugin, t -> task.run(), null);
    }

    /** Runs on the entity's region after {@code delayTicks}. */
    public void entityLater(Entity entity, Runnable task, long delayTicks) {
        if (entity == null) {
            globalLater(task, delayTicks);
            return;
        }
        if (delayTicks <= 0) {
            entity(entity, task);
            return;
        }
        // Also untracked and dropped with the entity. Only positive delays reach runDelayed.
        entity.getScheduler().runDelayed(plugin, t -> task.run(), null, delayTicks);
    }

    // ---- region / location ----

    /** Runs on the region owning {@code location}; falls back to the global region without a world. */
    public void region(Location location, Runnable task) {
        // A missing location or world falls back to the global region rather than dropping the
        // task, and so does a disabled plug-in, where global runs it at once.
        if (location == null || location.getWorld() == null || !plugin.isEnabled()) {
            global(task);
            return;
        }
        track(Bukkit.getRegionScheduler().run(plugin, location, t -> task.run()));
    }

    // ---- bookkeeping ----

    /** Records a handle so {@link #cancelAll()} can stop it on disable. */
    void track(ScheduledTask handle) {
        if (handle == null) return;
        tracked.add(handle);
        // Prune completed one-shots occasionally so a long-lived plugin does not
        // accumulate an unbounded set of finished handles.
        if (tracked.size() > 256) tracked.removeIf(Scheduler::isDone);
    }

    static boolean isDone(ScheduledTask handle) {
        // Only cancelled or FINISHED counts as done, so a running or scheduled task stays tracked.
        return handle.isCancelled() || handle.getExecutionState() == ScheduledTask.ExecutionState.FINISHED;
    }

    /** Currently-tracked handle count. */
    int trackedCount() {
        return tracked.size();
    }

    /**
     * Live repeating-timer count for telemetry. Prunes cancelled handles on read so the
     * figure reflects tasks that are still scheduled.
     */
    public int timerCount() {
        // A fixed-rate timer ends only by cancellation, so cancelled handles are the only ones
        // removed here.
        timers.removeIf(ScheduledTask::isCancelled);
        return timers.size();
    }

    /** Cancels every tracked task. */
    public void cancelAll() {
        for (ScheduledTask handle : tracked) {
            try {
                // A failed cancel is swallowed so the remaining handles still get cancelled.
                handle.cancel();
            } catch (Exception ignored) {
                // already finishing; nothing to stop
            }
        }
        tracked.clear();
        timers.clear();
    }
}
