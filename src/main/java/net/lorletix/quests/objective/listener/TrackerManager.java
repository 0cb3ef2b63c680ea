package net.lorletix.quests.objective.listener;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.core.text.MessageService;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.event.HandlerList;

/**
 * Keeps the tracker modules registered with Bukkit exactly while some loaded quest uses one of
 * their objective types. Modules are only collected by {@link #add}; {@link #sync} decides which
 * ones listen.
 */
public final class TrackerManager {

    private final QuestsCore core;
    /** Every module, in the order it was added. */
    private final List<TrackerModule> modules = new ArrayList<>();
    /** The modules currently registered with Bukkit. */
    private final Set<TrackerModule> active = new LinkedHashSet<>();
    /** Modules whose registration threw (for example an event this server version lacks). */
    private final Set<TrackerModule> failed = new LinkedHashSet<>();

    public TrackerManager(QuestsCore core) {
        this.core = core;
    }

    /** Adds a module. It starts listening at the next {@link #sync}. */
    public synchronized void add(TrackerModule module) {
        if (module != null && !modules.contains(module)) modules.add(module);
    }

    /**
     * Registers every module that reports at least one of the used objective types and
     * unregisters the others.
     */
    public synchronized void sync(Set<String> usedTypes) {
        for (TrackerModule module : modules) {
            boolean wanted = usedTypes != null && intersects(module.types(), usedTypes);
            if (wanted && !active.contains(module)) {
                try {
                    Bukkit.getPluginManager().registerEvents(module, core.plugin());
                    active.add(module);
                    failed.remove(module);
                } catch (Throwable broken) {
                    // A half-registered module is removed again, so it never listens partly.
                    HandlerList.unregisterAll(module);
                    failed.add(module);
                    core.logger().warning("The " + module.id() + " tracker could not listen on this server ("
                            + broken.getClass().getSimpleName() + ": " + broken.getMessage()
                            + "). Its objectives will not count.");
                }
            } else if (!wanted) {
                failed.remove(module);
                if (active.remove(module)) HandlerList.unregisterAll(module);
            }
        }
    }

    /** Stops every module, on disable. */
    public synchronized void unregisterAll() {
        for (TrackerModule module : active) HandlerList.unregisterAll(module);
        active.clear();
    }

    /** One line for the console banner. */
    public synchronized String status() {
        String line = active.isEmpty()
                ? "none in use (0 of " + modules.size() + ")"
                : String.join(", ", ids(active)) + " (" + active.size() + " of " + modules.size() + ")";
        if (!failed.isEmpty()) line += " | failed: " + String.join(", ", ids(failed));
        return line;
    }

    /** The same, in the viewer's language. */
    public synchronized String status(CommandSender viewer) {
        MessageService messages = core.messages();
        String total = String.valueOf(modules.size());
        String line = active.isEmpty()
                ? messages.plain(viewer, "admin.trackers-none", "total", total)
                : messages.plain(viewer, "admin.trackers-line",
                        "trackers", String.join(", ", ids(active)),
                        "count", String.valueOf(active.size()),
                        "total", total);
        if (!failed.isEmpty()) {
            line += " " + messages.plain(viewer, "admin.trackers-failed", "trackers", String.join(", ", ids(failed)));
        }
        return line;
    }

    private static boolean intersects(Set<String> types, Set<String> used) {
        if (types == null) return false;
        for (String type : types) {
            if (used.contains(type)) return true;
        }
        return false;
    }

    private static List<String> ids(Set<TrackerModule> set) {
        List<String> out = new ArrayList<>(set.size());
        for (TrackerModule module : set) out.add(module.id());
        return out;
    }
}
