package net.lorletix.quests.objective;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.lorletix.quests.QuestsCore;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Entry point for counted events.
 *
 * <p>Every report funnels through {@code ObjectiveBus.fire}, which applies the world, AFK and rate gates and hands
 * the progress to the quest manager.
 */
public final class ObjectiveBus {

    private final QuestsCore core;
    /** Last action time per player for the anti-AFK heuristic. */
    private final Map<UUID, Long> lastAction = new ConcurrentHashMap<>();
    /** One-second window of events per player, for the rate limit. */
    private final Map<UUID, long[]> rate = new ConcurrentHashMap<>();

    public ObjectiveBus(QuestsCore core) {
        this.core = core;
    }

    /**
     * Report a counted event.
     *
     * @param p      the player who gets the credit; {@code null} drops the event
     * @param type   the objective type id ("kill", "break", ...)
     * @param amount how much it counts for
     */
    public void fire(Player p, String type, long amount) {
        // Unknown ids are dropped silently. p.getLocation() in the predicate only runs after the
        // null check in the pipeline.
        ObjectiveType t = core.objectiveTypes().get(type);
        if (t == null) return;
        fire(p, t, amount, o -> o.matches(core, p, p.getLocation()));
    }

    /** A block broken or placed. {@code where} is where it happened (the event's block, not the player). */
    public void material(Player p, String type, long amount, Material material, Location where) {
        ObjectiveType t = core.objectiveTypes().get(type);
        if (t == null) return;
        fire(p, t, amount, o -> o.matchesMaterial(core, p, where, material));
    }

    /** An entity killed or bred. */
    public void entity(Player p, String type, long amount, Entity entity) {
        ObjectiveType t = core.objectiveTypes().get(type);
        if (t == null) return;
        fire(p, t, amount, o -> o.matchesEntity(core, p, entity));
    }

    /** An event identified by a name (fish id, crate id, mine id, ...). */
    public void named(Player p, String type, long amount, String name, Location where) {
        ObjectiveType t = core.objectiveTypes().get(type);
        if (t == null) return;
        fire(p, t, amount, o -> o.matchesName(core, p, where, name));
    }

    /**
     * Like {@link #named}, but any of {@code names} counts, so a configured target matches however it was written.
     */
    public void anyName(Player p, String type, long amount, Collection<String> names, Location where) {
        ObjectiveType t = core.objectiveTypes().get(type);
        if (t == null) return;
        fire(p, t, amount, o -> o.matchesAnyName(core, p, where, names));
    }

    /** A crafted item, received item, sold item, etc. */
    public void item(Player p, String type, long amount, ItemStack item, Location where) {
        ObjectiveType t = core.objectiveTypes().get(type);
        if (t == null) return;
        fire(p, t, amount, o -> o.matchesItem(core, p, where, item));
    }

    /** A location-bound event: arriving somewhere. */
    public void location(Player p, String type, Location where) {
        ObjectiveType t = core.objectiveTypes().get(type);
        if (t == null) return;
        fire(p, t, 1, o -> o.matchesLocation(core, p, where));
    }

    /** Reports a named event to {@code custom} objectives. */
    public void custom(Player p, String name, long amount) {
        named(p, "custom", amount, name, p == null ? null : p.getLocation());
    }

    /**
     * The pipeline. A type no quest uses stops here; otherwise the world, AFK and rate gates apply before the
     * progress is counted.
     */
    public void fire(Player p, ObjectiveType type, long amount, Predicate<Objective> match) {
        // Zero or negative amounts are dropped. Types no quest uses return before allowed(), so
        // they never spend the player's rate budget.
        if (p == null || type == null || amount <= 0) return;
        if (!core.quests().anyQuestUses(type.id())) return;
        if (!allowed(p, type)) return;
        try {
            core.quests().progress(p, type, amount, match);
        } catch (Exception unexpected) {
            core.errors().report(unexpected, "quest progress " + type.id());
        }
    }

    /** World, AFK and rate gates. The bypass permission skips the AFK and rate checks. */
    private boolean allowed(Player p, ObjectiveType type) {
        // The world gate applies even to players with the bypass permission.
        if (!core.settings().worldAllowed(p.getWorld().getName())) return false;
        if (p.hasPermission("shadowquests.bypass.limits")) return true;
        if (core.settings().antiAfk() && isAfk(p)) return false;
        return withinRate(p);
    }

    private boolean isAfk(Player p) {
        try {
            return p.getIdleDuration().toMillis() > core.settings().afkMillis();
        } catch (Throwable older) {
            // Servers without getIdleDuration: fall back to the time since the last recorded action.
            Long last = lastAction.get(p.getUniqueId());
            // A player with no recorded action is not treated as AFK.
            return last != null && System.currentTimeMillis() - last > core.settings().afkMillis();
        }
    }

    private boolean withinRate(Player p) {
        // A fixed one-second window, not a sliding one. With limit 20, the 21st event within 1000
        // ms of the window start is rejected, and rejected events still raise the count.
        int limit = core.settings().rateLimitPerSecond();
        if (limit <= 0) return true;
        long now = System.currentTimeMillis();
        long[] window = rate.computeIfAbsent(p.getUniqueId(), id -> new long[]{now, 0});
        // The array is changed in place and can be shared between threads, so updates are locked
        // on it.
        synchronized (window) {
            if (now - window[0] >= 1000) {
                window[0] = now;
                window[1] = 0;
            }
            window[1]++;
            return window[1] <= limit;
        }
    }

    /** A real action resets the AFK clock. */
    public void touch(Player p) {
        lastAction.put(p.getUniqueId(), System.currentTimeMillis());
    }

    public void forget(UUID uuid) {
        // These two maps are the only per-player state, and nothing else in this class removes
        // their entries.
        lastAction.remove(uuid);
        rate.remove(uuid);
    }
}
