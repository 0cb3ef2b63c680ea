package net.lorletix.quests.objective.listener;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.objective.ObjectiveTypes;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.vehicle.VehicleMoveEvent;

/**
 * Distances walked, sprinted, swum, flown and ridden, biomes and worlds entered, places reached.
 *
 * <p>Distances are reported in whole blocks: the fractions of each move are summed per player and
 * type, and only whole blocks leave the tracker. A move longer than {@link #MAX_STEP} blocks is a
 * correction or a teleport and does not count.
 */
public final class MovementTracker implements TrackerModule {

    private static final String[] DISTANCES = {"distance_walk", "distance_sprint", "distance_swim",
            "distance_fly", "distance_boat", "distance_minecart", "distance_horse"};
    private static final int WALK = 0;
    private static final int SPRINT = 1;
    private static final int SWIM = 2;
    private static final int FLY = 3;
    private static final int BOAT = 4;
    private static final int MINECART = 5;
    private static final int HORSE = 6;
    /** Longest single move that counts, in blocks. */
    private static final double MAX_STEP = 10.0;

    private final QuestsCore core;
    private final Set<String> types;
    /** Blocks not yet reported, per player and distance type. */
    private final Map<UUID, double[]> pending = new ConcurrentHashMap<>();
    /** The biome each player was last seen in. */
    private final Map<UUID, String> lastBiome = new ConcurrentHashMap<>();

    public MovementTracker(QuestsCore core) {
        this.core = core;
        this.types = core.objectiveTypes().ofTracker(ObjectiveTypes.T_MOVEMENT);
    }

    @Override
    public String id() {
        return "movement";
    }

    @Override
    public Set<String> types() {
        return types;
    }

    // ---------------------------------------------------------------- on foot, swimming, flying

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null || from.getWorld() != to.getWorld()) return;
        Player player = event.getPlayer();

        // Riding is counted from the vehicle's own move.
        if (!player.isInsideVehicle()) {
            int kind;
            if (player.isFlying() || player.isGliding()) {
                kind = FLY;
            } else if (player.isSwimming() || player.isInWater()) {
                kind = SWIM;
            } else if (player.isSprinting()) {
                kind = SPRINT;
            } else {
                kind = WALK;
            }
            // The cheap check comes first: most moves feed no quest at all.
            if (core.quests().anyQuestUses(DISTANCES[kind])) {
                double dx = to.getX() - from.getX();
                double dz = to.getZ() - from.getZ();
                // Walking and sprinting count ground distance; swimming and flying count height too.
                double dy = kind == SWIM || kind == FLY ? to.getY() - from.getY() : 0;
                travel(player, kind, Math.sqrt(dx * dx + dy * dy + dz * dz));
            }
        }

        if (from.getBlockX() == to.getBlockX() && from.getBlockY() == to.getBlockY()
                && from.getBlockZ() == to.getBlockZ()) {
            return;
        }
        // A new block: the player really moved, which also resets the AFK clock.
        core.objectives().touch(player);
        if (core.quests().anyQuestUses("visit_biome")) enterBiome(player, to);
        if (core.quests().anyQuestUses("reach_location")) core.objectives().location(player, "reach_location", to);
    }

    // ---------------------------------------------------------------- vehicles

    @EventHandler(priority = EventPriority.MONITOR)
    public void onVehicleMove(VehicleMoveEvent event) {
        Vehicle vehicle = event.getVehicle();
        int kind;
        if (vehicle instanceof Boat) {
            kind = BOAT;
        } else if (vehicle instanceof Minecart) {
            kind = MINECART;
        } else if (vehicle instanceof AbstractHorse) {
            kind = HORSE;
        } else {
            return;
        }
        if (!core.quests().anyQuestUses(DISTANCES[kind])) return;
        Location from = event.getFrom();
        Location to = event.getTo();
        if (from.getWorld() != to.getWorld()) return;
        List<Entity> passengers = vehicle.getPassengers();
        if (passengers.isEmpty()) return;
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        // Minecarts climb and fall along rails: their height changes count too.
        double dy = kind == MINECART ? to.getY() - from.getY() : 0;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        for (Entity passenger : passengers) {
            if (passenger instanceof Player player) travel(player, kind, distance);
        }
    }

    /** Adds a stretch to the player's running total and reports the whole blocks. */
    private void travel(Player player, int kind, double distance) {
        if (distance <= 0 || distance > MAX_STEP) return;
        double[] totals = pending.computeIfAbsent(player.getUniqueId(), id -> new double[DISTANCES.length]);
        long whole;
        synchronized (totals) {
            totals[kind] += distance;
            whole = (long) Math.floor(totals[kind]);
            totals[kind] -= whole;
        }
        if (whole > 0) core.objectives().fire(player, DISTANCES[kind], whole);
    }

    // ---------------------------------------------------------------- places

    /** Counts a biome once each time the player walks into it. */
    private void enterBiome(Player player, Location to) {
        Biome biome = to.getBlock().getBiome();
        String key;
        String full;
        try {
            key = biome.getKey().getKey().toLowerCase(Locale.ROOT);
            full = biome.getKey().toString().toLowerCase(Locale.ROOT);
        } catch (Throwable unreadable) {
            return;
        }
        String before = lastBiome.put(player.getUniqueId(), key);
        // The first biome seen after joining is where the player already was, not a visit. After
        // a world change the marker is empty, so the biome of arrival counts.
        if (before == null || before.equals(key)) return;
        core.objectives().anyName(player, "visit_biome", 1, List.of(key, full), to);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        World world = player.getWorld();
        lastBiome.put(player.getUniqueId(), "");
        core.objectives().named(player, "visit_world", 1, world.getName(), player.getLocation());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        pending.remove(id);
        lastBiome.remove(id);
    }
}
