/*
 * Fires each kind of game event a tracker handles and checks the progress it adds to quests in
 * a.yml and to bundled quests such as warrior_1 and the tutorial ones. One server, set up in
 * start() with worlds limited to world, is shared by all tests. Each test joins its own player so
 * its progress starts at zero. progress() reads a fraction of the quest's amount, so quests that
 * need two move in halves. The last test uses reflection into the tracker manager to backdate a
 * player's playtime.
 */
package net.lorletix.quests.objective;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.lorletix.quests.TestServer;
import net.lorletix.quests.objective.listener.StatisticTracker;
import net.lorletix.quests.objective.listener.TrackerManager;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerLevelChangeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerStatisticIncrementEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.item.StandInInventory;

/** Each tracker module counts its game events into the quests that use them. */
class TrackersTest {

    @TempDir
    static File folder;
    static TestServer test;

    @BeforeAll
    static void start() {
        // t_silk and t_reach give no amount and complete after a single counted event, as the
        // later checks show.
        TestServer.file(folder, "quests/a.yml", """
                group: {id: t, period: NEVER, size: all}
                quests:
                  t_stone: {objectives: ["block_break stone 2"]}
                  t_silk: {objectives: [{type: block_break, target: glass, silk-touch: true}]}
                  t_hostile: {objectives: [{type: mob_kill, hostile-only: true, amount: 2}]}
                  t_reach: {objectives: [{type: reach_location, location: "world,100,64,100,5"}]}
                  t_login: {objectives: ["login 2"]}
                  t_cmd: {objectives: ["command_run home 2"]}
                  t_time: {objectives: ["playtime 2"]}
                  t_jump: {objectives: ["jump 2"]}
                """);
        // Only world is allowed, so jumps in farm, added after start, must be ignored.
        TestServer.file(folder, "config.yml", "worlds: {only: [world]}\n");
        test = TestServer.start(folder);
        test.server.addWorld("farm");
    }

    @AfterAll
    static void stop() {
        test.close();
    }

    @Test
    void blocksCountUnlessPlacedAndSilkTouchIsRequiredWhenAsked() {
        StandInPlayer p = test.join("Miner");
        test.fire(new BlockBreakEvent(block(1, Material.STONE), p));
        assertEquals(0.5, progress(p, "t_stone"));
        Block placed = block(2, Material.STONE);
        // A block the player placed and then broke is not counted, so t_stone stays at one of two.
        test.fire(new BlockPlaceEvent(placed, p));
        test.fire(new BlockBreakEvent(placed, p));
        assertEquals(0.5, progress(p, "t_stone"));

        test.fire(new BlockBreakEvent(block(3, Material.GLASS), p));
        assertEquals(0, progress(p, "t_silk"));
        // Silk touch on the main-hand tool is what makes this glass break complete t_silk; the
        // break before it, without the tool, added nothing.
        ItemStack pick = new ItemStack(Material.DIAMOND_PICKAXE);
        pick.addUnsafeEnchantment(Enchantment.SILK_TOUCH, 1);
        p.getInventory().setItemInMainHand(pick);
        test.fire(new BlockBreakEvent(block(4, Material.GLASS), p));
        assertEquals(1, progress(p, "t_silk"));
    }

    @Test
    void killsCountButNotSpawnerMobsAndHostileOnlySkipsAnimals() {
        StandInPlayer p = test.join("Warrior");
        kill(p, EntityType.ZOMBIE, false);
        // One zombie is 0.05 of warrior_1, so that quest needs 20 kills.
        assertEquals(0.05, progress(p, "warrior_1"), 1e-9);
        assertEquals(0.5, progress(p, "t_hostile"));
        // Neither a zombie announced by a SPAWNER spawn event nor a cow changes either quest.
        kill(p, EntityType.ZOMBIE, true);
        kill(p, EntityType.COW, false);
        assertEquals(0.05, progress(p, "warrior_1"), 1e-9);
        assertEquals(0.5, progress(p, "t_hostile"));
    }

    @Test
    void craftingCountsOnlyWhenTheGridWasUsed() {
        StandInPlayer p = test.join("Crafter");
        // A workbench grid with four oak planks in slot 1; slot 0 is the result slot clicked
        // below.
        Inventory grid = new StandInInventory(null, InventoryType.WORKBENCH, Component.text("Crafting"));
        grid.setItem(1, new ItemStack(Material.OAK_PLANKS, 4));
        test.server.run(() -> p.openInventory(grid));
        // The first pass takes the result while the planks stay and counts nothing. The second
        // pass empties slot 1 in the same run, as crafting would, and counts 0.5.
        for (boolean used : new boolean[]{false, true}) {
            grid.setItem(0, new ItemStack(Material.CRAFTING_TABLE));
            test.server.run(() -> {
                p.click(0, ClickType.LEFT);
                if (used) grid.setItem(1, null);
            });
            test.settle();
            assertEquals(used ? 0.5 : 0, progress(p, "tutorial_tools"));
        }
    }

    @Test
    void walkingCarriesFractionsAndReachingCountsWithinTheRadius() {
        StandInPlayer p = test.join("Walker");
        p.move(new Location(test.server.world(), 0, 64, 0));
        // The four 0.6-block steps add up to 2.4 blocks, of which 2 whole blocks count toward 200
        // and 0.4 carries over. The step to x 30 adds nothing more, per the 2/200 result.
        for (double x : new double[]{0.6, 1.2, 1.8, 2.4, 30}) step(p, x, 0);
        assertEquals(2 / 200.0, progress(p, "tutorial_walk"), 1e-9);
        // t_reach has radius 5 around 100,64,100: x 106 is 6 away and does not complete it, while
        // x 104 is 4 away and does.
        step(p, 106, 100);
        assertFalse(test.api().hasCompleted(p.getUniqueId(), "t_reach"));
        step(p, 104, 100);
        assertTrue(test.api().hasCompleted(p.getUniqueId(), "t_reach"));
    }

    @Test
    void chatCommandsAndOneLoginPerDay() {
        StandInPlayer p = test.join("Talker");
        p.chat("hello");
        test.settle();
        assertTrue(test.api().hasCompleted(p.getUniqueId(), "tutorial_chat"));
        // Only /home matches command_run home, so /spawn leaves t_cmd at one of two.
        test.fire(new PlayerCommandPreprocessEvent(p, "/home"));
        test.fire(new PlayerCommandPreprocessEvent(p, "/spawn"));
        assertEquals(0.5, progress(p, "t_cmd"));

        // The login is counted once 40 ticks have passed. Quitting and joining again on the same
        // day adds no second login.
        test.tick(40);
        assertEquals(0.5, progress(p, "t_login"));
        test.server.quit(p);
        test.settle();
        p = test.join("Talker");
        test.tick(40);
        assertEquals(0.5, progress(p, "t_login"));
    }

    @Test
    void levelOnlyRisesPlaytimeCountsMinutesAndJumpsCountInAllowedWorlds() throws Exception {
        StandInPlayer p = test.join("Stats");
        // The rise from 0 to 3 counts three levels toward five, which gives 0.6; the fall to 1
        // changes nothing.
        test.fire(new PlayerLevelChangeEvent(p, 0, 3));
        test.fire(new PlayerLevelChangeEvent(p, 3, 1));
        assertEquals(0.6, progress(p, "tutorial_level"), 1e-9);
        test.fire(new PlayerStatisticIncrementEvent(p, Statistic.JUMP, 0, 1));
        // The second jump happens in farm, outside worlds.only, so t_jump shows one of two.
        p.move(new Location(test.server.getWorld("farm"), 0, 64, 0));
        test.fire(new PlayerStatisticIncrementEvent(p, Statistic.JUMP, 1, 2));
        assertEquals(0.5, progress(p, "t_jump"));
        p.move(test.server.world().getSpawnLocation());

        // Level 5 is set directly, without a level-change event, yet tutorial_level still
        // completes by the end of the ticks below.
        p.setLevel(5);
        // Reflection reaches the modules list and each StatisticTracker's countedUntil map to move
        // this player's mark back 61 seconds. More than a minute of playtime is then due within
        // the 1200 ticks, so t_time reaches one of two minutes.
        Field modules = TrackerManager.class.getDeclaredField("modules");
        modules.setAccessible(true);
        Field since = StatisticTracker.class.getDeclaredField("countedUntil");
        since.setAccessible(true);
        for (Object module : (List<?>) modules.get(test.core().trackers())) {
            if (module instanceof StatisticTracker tracker) {
                @SuppressWarnings("unchecked")
                Map<UUID, Long> online = (Map<UUID, Long>) since.get(tracker);
                online.put(p.getUniqueId(), System.currentTimeMillis() - 61_000);
            }
        }
        test.tick(1200);
        assertTrue(test.api().hasCompleted(p.getUniqueId(), "tutorial_level"));
        assertEquals(0.5, progress(p, "t_time"));
    }

    private static double progress(StandInPlayer p, String quest) {
        return test.api().progressOf(p.getUniqueId(), quest);
    }

    private static Block block(int x, Material type) {
        // The material is placed at height 64 and z 5, so each x gives a separate block.
        Block block = test.server.world().getBlockAt(x, 64, 5);
        block.setType(type);
        return block;
    }

    private static void kill(StandInPlayer p, EntityType type, boolean spawner) {
        // The mob is spawned on the server thread through call(). For a spawner kill the SPAWNER
        // spawn event is fired before the death event, which carries no drops and no experience
        // and names the player as killer.
        LivingEntity mob = (LivingEntity) test.server.call(() -> test.server.world().spawnEntity(p.getLocation(), type));
        if (spawner) test.fire(new CreatureSpawnEvent(mob, CreatureSpawnEvent.SpawnReason.SPAWNER));
        mob.setKiller(p);
        test.fire(new EntityDeathEvent(mob, new ArrayList<>(), 0));
    }

    private static void step(StandInPlayer p, double x, double z) {
        // Fires the move from the player's current location and then moves the player there, so
        // the next step starts where this one ended.
        Location to = new Location(test.server.world(), x, 64, z);
        test.fire(new PlayerMoveEvent(p, p.getLocation(), to));
        p.move(to);
    }
}
