/*
 * Drives game events through the objective handling and checks which of them reach quest progress.
 * It covers the gates for negative amounts, excluded worlds, idle players and event rate; the
 * matching of targets, height range, world and item name and lore; alias lookup; and when the
 * movement tracker is registered. All tests share one server built in start(), and each counted
 * objective in r.yml needs 100, so count() turns progress into a raw event count. Each test joins
 * its own player, which keeps their progress apart.
 */
package net.lorletix.quests.objective;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.Duration;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.quests.TestServer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerStatisticIncrementEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** The ObjectiveBus gates, the objective matching rules and tracker registration. */
class ObjectiveRulesTest {

    @TempDir
    static File folder;
    static TestServer test;

    @BeforeAll
    static void start() {
        // Each bundled quest file is written empty before start, so it holds no quests of its own
        // here.
        for (String bundled : List.of("examples", "daily", "weekly", "monthly", "suite", "miner-chain",
                "builder-chain", "warrior-chain", "sea-chain")) {
            TestServer.file(folder, "quests/" + bundled + ".yml", "");
        }
        // The first test shows what these limits do: events in world_nether are dropped, a player
        // idle past one minute counts nothing, and more than five events a second are cut off.
        TestServer.file(folder, "config.yml", """
                worlds: {except: [world_nether]}
                anti-abuse: {afk-after: 1m, max-events-per-second: 5}
                """);
        // r_item matches the words golden and blessed against a name and lore written as Golden
        // Treat and Blessed by the sea. The match therefore ignores case and needs only part of
        // the text.
        TestServer.file(folder, "quests/r.yml", """
                group: {id: r, period: NEVER, size: all}
                quests:
                  r_jump: {objectives: ["jump 100"]}
                  r_break: {objectives: ["block_break stone,dirt 100"]}
                  r_height: {objectives: [{type: block_break, target: gold_block, min-y: 0, max-y: 10,
                      world: world, amount: 100}]}
                  r_item: {objectives: [{type: item_consume, item-name: golden, item-lore: blessed, amount: 100}]}
                """);
        test = TestServer.start(folder);
        // Both worlds are added only after start, so the world filter is tested on worlds that
        // appeared after the plugin loaded.
        test.server.addWorld("world_nether");
        test.server.addWorld("farm");
    }

    @AfterAll
    static void stop() {
        test.close();
    }

    @Test
    void busDropsNonPositiveOtherWorldsAfkAndEventsOverTheRate() {
        StandInPlayer p = test.join("Gate");
        // jump() moves the statistic from 5 to 5 plus the amount, so -2 is a drop from 5 to 3 and
        // adds nothing.
        jump(p, 1);
        jump(p, -2);
        assertEquals(1, count(p, "r_jump"));
        toNether(p);
        jump(p, 1);
        assertEquals(1, count(p, "r_jump"));

        p.move(test.server.world().getSpawnLocation());
        // Two idle minutes exceed afk-after 1m, so this jump is ignored until the bypass
        // permission is granted. The nether jump after that shows the bypass does not lift the
        // world exclusion.
        p.setIdle(Duration.ofMinutes(2));
        jump(p, 1);
        assertEquals(1, count(p, "r_jump"));
        p.addPermission("shadowquests.bypass.limits");
        jump(p, 1);
        assertEquals(2, count(p, "r_jump"));
        toNether(p);
        jump(p, 1);
        assertEquals(2, count(p, "r_jump"));

        StandInPlayer fast = test.join("Fast");
        // All eight increments are fired in one server run, well inside one second, and only five
        // of them count under max-events-per-second.
        test.server.run(() -> {
            for (int i = 0; i < 8; i++) {
                Bukkit.getPluginManager().callEvent(new PlayerStatisticIncrementEvent(fast, Statistic.JUMP, i, i + 1));
            }
        });
        test.settle();
        assertEquals(5, count(fast, "r_jump"));
    }

    @Test
    void objectivesMatchTargetsHeightWorldAndItemFilters() {
        StandInPlayer p = test.join("Match");
        p.addPermission("shadowquests.bypass.limits"); // more than 5 events a second
        // Only stone and dirt are targets of r_break, so sand leaves the count at 2.
        for (Material type : List.of(Material.STONE, Material.DIRT, Material.SAND)) breakAt(p, test.server.world(), 0, type);
        assertEquals(2, count(p, "r_break"));
        // Heights 0 and 10 count, so min-y and max-y are inclusive. Heights -1 and 11, and the
        // break in farm, fall outside the range or the world filter, giving 2.
        for (int y : new int[]{-1, 0, 10, 11}) breakAt(p, test.server.world(), y, Material.GOLD_BLOCK);
        breakAt(p, Bukkit.getWorld("farm"), 5, Material.GOLD_BLOCK);
        assertEquals(2, count(p, "r_height"));

        // Name and lore filters must both match on the same item: a name without lore, or lore
        // without a name, counts nothing.
        test.fire(new PlayerItemConsumeEvent(p, item("Golden Treat", null)));
        test.fire(new PlayerItemConsumeEvent(p, item(null, "Blessed by the sea")));
        assertEquals(0, count(p, "r_item"));
        test.fire(new PlayerItemConsumeEvent(p, item("Golden Treat", "Blessed by the sea")));
        assertEquals(1, count(p, "r_item"));
    }

    @Test
    void anAliasNamesItsOwnTypeOnly() {
        ObjectiveTypes types = test.core().objectiveTypes();
        // location and npc resolve to the reach_location and talk_npc types; none of the words
        // listed after it names a type.
        assertEquals("reach_location talk_npc", types.get("location").id() + " " + types.get("npc").id());
        for (String word : List.of("levels", "player", "places", "suite", "tiers", "npcs")) assertFalse(types.exists(word), word);
    }

    @Test
    void trackerListensOnlyWhileALoadedQuestUsesIt() {
        assertFalse(listeners().contains("movement"), listeners());
        TestServer.file(folder, "quests/m.yml", """
                group: {id: m, period: NEVER, size: all}
                quests:
                  m_reach: {objectives: [{type: reach_location, location: "world,50,64,50"}]}
                """);
        // The reload picks up m.yml, after which the movement listener appears. The file stays in
        // the shared folder for the rest of this class.
        test.console("sqa reload");
        assertTrue(listeners().contains("movement"), listeners());
        StandInPlayer p = test.join("Scout");
        Location to = new Location(test.server.world(), 51, 64, 50);
        // The move ends one block from the target along x, which is close enough to complete
        // m_reach.
        test.fire(new PlayerMoveEvent(p, p.getLocation(), to));
        assertTrue(test.api().hasCompleted(p.getUniqueId(), "m_reach"));
    }

    private static String listeners() {
        // Returns the first sqa info line mentioning Listeners, or an empty string, so the
        // contains checks fail instead of throwing.
        return test.console("sqa info").stream().filter(line -> line.contains("Listeners")).findFirst().orElse("");
    }

    private static long count(StandInPlayer p, String quest) {
        // Every objective in r.yml needs 100, so progress times 100, rounded, is the number of
        // counted events: 0.02 becomes 2.
        return Math.round(test.api().progressOf(p.getUniqueId(), quest) * 100);
    }

    private static void jump(StandInPlayer p, int amount) {
        test.fire(new PlayerStatisticIncrementEvent(p, Statistic.JUMP, 5, 5 + amount));
    }

    private static void toNether(StandInPlayer p) {
        p.move(new Location(Bukkit.getWorld("world_nether"), 0, 64, 0));
    }

    /**
     * The block at x 3, z 3 and the given height is set to the material first, because the break
     * is matched on the broken block's type.
     */
    private static void breakAt(StandInPlayer p, World world, int y, Material type) {
        Block block = world.getBlockAt(3, y, 3);
        block.setType(type);
        test.fire(new BlockBreakEvent(block, p));
    }

    /**
     * Builds an apple with an optional display name and a single lore line, so each item filter
     * can be fed one or both.
     */
    private static ItemStack item(String name, String lore) {
        ItemStack item = new ItemStack(Material.APPLE);
        ItemMeta meta = item.getItemMeta();
        if (name != null) meta.displayName(Component.text(name));
        if (lore != null) meta.lore(List.of(Component.text(lore)));
        item.setItemMeta(meta);
        return item;
    }
}
