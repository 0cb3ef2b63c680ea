/*
 * Turns entity events into objective progress: kills, player kills, breeding, taming, shearing,
 * villager cures, raid wins and damage dealt or taken, each reported through core.objectives().
 * Spawner-born mobs get a persistent tag in onSpawn, and fromSpawner reads it back in the kill and
 * damage paths so that objectives with noSpawnerMobs can skip those mobs. The only state is the
 * damage map, which holds each player's fractional damage between hits and is dropped when the
 * player quits.
 */
package net.lorletix.quests.objective.listener;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.objective.ObjectiveType;
import net.lorletix.quests.objective.ObjectiveTypes;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Boss;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Sheep;
import org.bukkit.entity.ZombieVillager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerShearEntityEvent;
import org.bukkit.event.raid.RaidFinishEvent;
import org.bukkit.persistence.PersistentDataType;

/**
 * Kills, breeding, taming, shearing, curing, raids and damage.
 *
 * <p>Mobs born from a spawner are tagged with {@code core.keys().fromSpawner()} when they spawn,
 * so objectives with {@code no-spawner-mobs} skip their kills and the damage dealt to them.
 * Damage counts in whole points (one point is half a heart); fractions are carried per player.
 */
public final class EntityTracker implements TrackerModule {

    /**
     * These types decide whether onSpawn writes the spawner tag; while none of them is used by any
     * quest, spawner mobs spawn untagged and stay untagged.
     */
    private static final String[] KILL_TYPES = {"mob_kill", "boss_kill", "custom_mob_kill", "damage_deal"};

    private final QuestsCore core;
    private final Set<String> types;
    /** Damage not yet reported, per player: [dealt, taken]. */
    private final Map<UUID, double[]> damage = new ConcurrentHashMap<>();

    /**
     * The type set is read once from the registry for the entity tracker and returned as is by
     * types().
     */
    public EntityTracker(QuestsCore core) {
        this.core = core;
        this.types = core.objectiveTypes().ofTracker(ObjectiveTypes.T_ENTITY);
    }

    @Override
    public String id() {
        return "entity";
    }

    @Override
    public Set<String> types() {
        return types;
    }

    // ---------------------------------------------------------------- spawner tag

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent event) {
        // Only the SPAWNER reason tags a mob, so mobs from eggs, breeding or natural spawning
        // never carry the tag.
        if (event.getSpawnReason() != CreatureSpawnEvent.SpawnReason.SPAWNER) return;
        if (!TrackerModule.anyUsed(core, KILL_TYPES)) return;
        // The byte value is never read; fromSpawner only checks that the key is present with the
        // BYTE type.
        event.getEntity().getPersistentDataContainer()
                .set(core.keys().fromSpawner(), PersistentDataType.BYTE, (byte) 1);
    }

    // ---------------------------------------------------------------- kills

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(EntityDeathEvent event) {
        LivingEntity victim = event.getEntity();
        // Player deaths are handled by onPlayerDeath.
        if (victim instanceof Player || victim instanceof ArmorStand) return;
        // For deaths with no player credited as killer, such as falls, getKiller is null and
        // nothing is reported.
        Player killer = victim.getKiller();
        if (killer == null) return;
        // The tag is read once, and the same value is used by every report below for this death.
        boolean spawner = fromSpawner(victim);

        reportKill(killer, "mob_kill", victim, spawner);
        // A boss also passes the mob_kill report above, so one boss kill can advance both a
        // mob_kill and a boss_kill objective.
        if (victim instanceof Boss) reportKill(killer, "boss_kill", victim, spawner);
        // The quest check comes first, so core.mobs().idOf runs only when some quest counts custom
        // mobs; a victim with a null id counts nothing here.
        if (core.quests().anyQuestUses("custom_mob_kill")) {
            String mobId = core.mobs().idOf(victim);
            ObjectiveType type = core.objectiveTypes().get("custom_mob_kill");
            if (mobId != null && type != null) {
                core.objectives().fire(killer, type, 1, objective -> (!spawner || !objective.noSpawnerMobs())
                        && objective.matchesName(core, killer, victim.getLocation(), mobId));
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        Player killer = victim.getKiller();
        // UUIDs are compared, so a player credited with their own death gains nothing.
        if (killer == null || killer.getUniqueId().equals(victim.getUniqueId())) return;
        core.objectives().entity(killer, "player_kill", 1, victim);
    }

    private void reportKill(Player killer, String typeId, LivingEntity victim, boolean spawner) {
        ObjectiveType type = core.objectiveTypes().get(typeId);
        if (type == null) return;
        // Spawner mobs are rejected only by objectives that set noSpawnerMobs; each objective also
        // has to match the victim entity.
        core.objectives().fire(killer, type, 1, objective -> (!spawner || !objective.noSpawnerMobs())
                && objective.matchesEntity(core, killer, victim));
    }

    // ---------------------------------------------------------------- animals and villagers

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreed(EntityBreedEvent event) {
        if (event.getBreeder() instanceof Player player) {
            core.objectives().entity(player, "animal_breed", 1, event.getEntity());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTame(EntityTameEvent event) {
        AnimalTamer owner = event.getOwner();
        if (owner instanceof Player player) {
            core.objectives().entity(player, "animal_tame", 1, event.getEntity());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onShear(PlayerShearEntityEvent event) {
        if (event.getEntity() instanceof Sheep sheep) {
            core.objectives().entity(event.getPlayer(), "shear_sheep", 1, sheep);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTransform(EntityTransformEvent event) {
        // Only cures count; other transform reasons, such as a villager turning into a zombie
        // villager, return here.
        if (event.getTransformReason() != EntityTransformEvent.TransformReason.CURED) return;
        if (!(event.getEntity() instanceof ZombieVillager zombie)) return;
        // The player who threw the potion and fed the golden apple.
        OfflinePlayer curer = zombie.getConversionPlayer();
        // getPlayer is null when the curer is offline, and then the cure is not reported.
        Player player = curer == null ? null : curer.getPlayer();
        if (player == null) return;
        Entity cured = event.getTransformedEntity();
        // Falls back to the zombie villager when the event gives no transformed entity.
        core.objectives().entity(player, "villager_cure", 1, cured != null ? cured : zombie);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRaid(RaidFinishEvent event) {
        if (!core.quests().anyQuestUses("raid_win")) return;
        for (Player winner : event.getWinners()) {
            // Each winner's report is passed to core.scheduler().entity for that player instead of
            // firing inline in the handler.
            core.scheduler().entity(winner, () -> core.objectives().fire(winner, "raid_win", 1));
        }
    }

    // ---------------------------------------------------------------- damage

    /** One handler for both directions: damage by an entity is a subtype of damage. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        // Final damage is the amount after the game has applied its reductions; a zero or negative
        // amount reports nothing in either direction.
        double amount = event.getFinalDamage();
        if (amount <= 0) return;
        Entity victim = event.getEntity();
        if (victim instanceof Player hurt && core.quests().anyQuestUses("damage_taken")) {
            // Damage beyond the health left is not taken.
            long points = add(hurt.getUniqueId(), 1, Math.min(amount, hurt.getHealth()));
            if (points > 0) core.objectives().fire(hurt, "damage_taken", points);
        }
        // This check runs after the taken branch, so a player hit by another player can advance
        // damage_taken for one and damage_deal for the other from the same event.
        if (event instanceof EntityDamageByEntityEvent byEntity && core.quests().anyQuestUses("damage_deal")) {
            Player attacker = attacker(byEntity.getDamager());
            // Reference comparison: a player who hurts themselves, for example with their own
            // arrow, deals nothing.
            if (attacker == null || attacker == victim) return;
            if (!(victim instanceof LivingEntity living) || victim instanceof ArmorStand) return;
            // Slot 0 holds damage dealt and slot 1 damage taken; as with taken damage, a hit is
            // capped at the victim's health left.
            long points = add(attacker.getUniqueId(), 0, Math.min(amount, living.getHealth()));
            if (points <= 0) return;
            boolean spawner = fromSpawner(living);
            ObjectiveType type = core.objectiveTypes().get("damage_deal");
            if (type == null) return;
            core.objectives().fire(attacker, type, points, objective -> (!spawner || !objective.noSpawnerMobs())
                    && objective.matchesEntity(core, attacker, living));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Dropping the entry discards any leftover fraction, so a player who rejoins starts again
        // from zero.
        damage.remove(event.getPlayer().getUniqueId());
    }

    /** The player behind a hit: the attacker itself, or the shooter of a projectile. */
    private static Player attacker(Entity damager) {
        // A player who hits directly is the attacker; for a projectile it is the shooter, but only
        // when the shooter is a player.
        if (damager instanceof Player player) return player;
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter) {
            return shooter;
        }
        return null;
    }

    /** Adds damage to a player's running total and takes out the whole points. */
    private long add(UUID player, int slot, double amount) {
        // The pair is created on a player's first damage, and the lock on that per-player array
        // keeps the add and the subtract of the remainder together. For example, 0.6 carried plus
        // a hit of 1.7 gives 2.3, which returns 2 whole points and carries 0.3.
        double[] totals = damage.computeIfAbsent(player, id -> new double[2]);
        synchronized (totals) {
            totals[slot] += amount;
            long whole = (long) Math.floor(totals[slot]);
            totals[slot] -= whole;
            return whole;
        }
    }

    // ---------------------------------------------------------------- helpers

    private boolean fromSpawner(Entity entity) {
        // The tag is set only by onSpawn, so this is true only for mobs tagged there.
        return entity.getPersistentDataContainer().has(core.keys().fromSpawner(), PersistentDataType.BYTE);
    }
}
