/*
 * Exercises each integration against working plug-ins that are loaded before the quest plug-in
 * starts, on one server shared by all tests. QUESTS defines one quest per area: rewards,
 * conditions, economy events, world and game events, timed levels and an NPC offer. Each objective
 * carries a short description that count() looks for in the sq info output. The helpers run
 * plug-in actions on the main thread and settle, parse counts from sq info, sum inventory items,
 * and read progress through the API. Each test joins its own player, so that player's counts begin
 * at zero.
 */
package net.lorletix.quests.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.lorletix.economy.api.event.BalanceChangeEvent;
import net.lorletix.quests.TestServer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.shadow.crazychest.api.event.CrateOpenEvent;

import io.lumine.mythic.bukkit.MythicBukkit;
import standin.StandInPlayer;
import standin.plugins.battlepass.BattlePassStandIn;
import standin.plugins.command.ScriptStandIn;
import standin.plugins.crates.CratesStandIn;
import standin.plugins.customizer.CustomizerStandIn;
import standin.plugins.economy.EconomyStandIn;
import standin.plugins.economy.MemoryShadowEconomy;
import standin.plugins.essentials.EssentialsStandIn;
import standin.plugins.games.GamesStandIn;
import standin.plugins.regions.RegionsStandIn;
import standin.plugins.skyblock.SkyBlockStandIn;
import standin.plugins.votifier.VotifierStandIn;

/** Each integration through the stand-in of its plug-in, enabled before ShadowQuests starts. */
class IntegrationsTest {

    /**
     * The require-all quests have amounts far above anything the tests reach, such as 900 or 9999,
     * so their objectives keep counting without the quest completing.
     */
    static final String QUESTS = """
            config-version: 1
            group: {id: tint, display: Tint, period: NEVER, size: all, icon: STONE}
            quests:
              t_rewards:
                display: Prizes
                objectives: ["custom prize 1"]
                rewards: ["money: 125", "item: shadow:ruby 3", "pass: 150", "tier: 2", "script: set prize won",
                          "crate: gold 2", "permission: tint.vip"]
              t_gate:
                display: Gate
                objectives: ["custom gate 1"]
                rewards:
                  - {item: BREAD, conditions: ["money: >=500"]}
                  - {item: COOKIE, conditions: ["money: >=5000"]}
                  - {item: APPLE, conditions: ["region: Arena"]}
                  - {item: CARROT, conditions: ["region: elsewhere"]}
                  - {item: MELON_SLICE, conditions: ["island-level: >=3"]}
                  - {item: BEEF, conditions: ["island-level: >=4"]}
                  - {item: EGG, conditions: ["scmd: {rank} == gold"]}
                  - {item: FEATHER, conditions: ["scmd: {rank} == silver"]}
              t_econ:
                display: Trader
                require-all: true
                objectives:
                  - {type: money_spend, amount: 900, description: spend}
                  - {type: shop_buy, amount: 900, description: sbuy}
                  - {type: shop_sell, amount: 900, description: ssell}
                  - {type: crypto_buy, amount: 900, description: cbuy}
                  - {type: crypto_sell, amount: 900, description: csell}
                  - {type: crypto_profit, amount: 900, description: cprofit}
                  - {type: token_earn, amount: 900, description: tearn}
                rewards: [BREAD]
              t_world:
                display: World
                require-all: true
                objectives:
                  - {type: region_enter, target: arena, amount: 9, description: enter}
                  - {type: custom, target: ping, region: arena, amount: 9, description: ping}
                  - {type: custom_mob_kill, target: skeleton_king, amount: 9, description: king}
                  - {type: quest_complete, target: "pass:daily1", amount: 9, description: passq}
                  - {type: game_win, amount: 9, description: win}
                  - {type: game_play, target: bedwars, amount: 9, description: play}
                  - {type: game_kill, amount: 9, description: kill}
                rewards: [BREAD]
              t_levels:
                display: Levels
                require-all: true
                objectives:
                  - {type: island_level, amount: 99, description: isle}
                  - {type: pass_tier, amount: 99, description: tier}
                  - {type: portfolio_value, amount: 9999, description: worth}
                  - {type: token_hold, target: gems, amount: 999, description: hold}
                rewards: [BREAD]
              t_offer:
                display: Smithing
                auto-start: false
                objectives: ["talk_npc smith 2"]
                rewards: [BREAD]
            """;

    @TempDir
    static File folder;
    static TestServer test;

    @BeforeAll
    static void start() {
        // The quest file must exist before the server starts so it is loaded with the others.
        TestServer.file(folder, "quests/a-tint.yml", QUESTS);
        test = TestServer.startWith(folder, "ShadowEconomy", "ShadowRegions", "ShadowSkyBlock", "ShadowCustomizer",
                "MythicMobs", "ShadowBattlePass", "ShadowCommand", "ShadowCrazyChest", "ShadowGames", "Votifier",
                "ShadowEssentials", "ShadowPermissions");
        CustomizerStandIn customizer = plugin("ShadowCustomizer");
        // ruby is defined as an emerald, so the item: shadow:ruby 3 reward shows up as 3 emeralds.
        customizer.define("ruby", new ItemStack(Material.EMERALD));
        RegionsStandIn regions = plugin("ShadowRegions");
        // arena() at 110, 64, 110 lies within the bounds given here.
        regions.regions().define("Arena", "world", 100, 0, 100, 120, 255, 120);
    }

    @AfterAll
    static void stop() {
        test.close();
    }

    @SuppressWarnings("unchecked")
    static <T> T plugin(String name) {
        // The unchecked cast fails with ClassCastException only where the caller assigns the
        // result to the wrong type.
        return (T) Bukkit.getPluginManager().getPlugin(name);
    }

    static MemoryShadowEconomy economy() {
        return ((EconomyStandIn) plugin("ShadowEconomy")).economy();
    }

    /** Runs on the main thread, as the other plug-in would, and lets the work finish. */
    static void on(Runnable action) {
        test.server.run(action);
        test.settle();
    }

    static Location arena() {
        return new Location(test.server.world(), 110, 64, 110);
    }

    /** The count shown by /sq info for the objective described as {@code label}. */
    static long count(StandInPlayer player, String quest, String label) {
        for (String line : test.run(player, "sq info " + quest)) {
            if (line.contains("• " + label + " ")) {
                // The line reads '• label current/target'; the regex keeps the digits and commas
                // before the slash and the commas are then stripped, so '2,000/9,999' gives 2000.
                return Long.parseLong(line.replaceAll(".*• " + label + " ([\\d,]+)/.*", "$1").replace(",", ""));
            }
        }
        throw new AssertionError("no objective " + label + " in " + quest);
    }

    static int amount(StandInPlayer player, Material material) {
        int total = 0;
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            if (stack != null && stack.getType() == material) total += stack.getAmount();
        }
        return total;
    }

    static double progress(StandInPlayer player, String quest) {
        // The result is a fraction of the quest; for example, 0.5 means one of two needed talks.
        return test.api().progressOf(player.getUniqueId(), quest);
    }

    @Test
    void infoShowsEachIntegrationAndTheHubKnowsUs() {
        String info = String.join("\n", test.console("sqa info"));
        for (String present : List.of("Economy: ShadowEconomy", "permissions: ShadowPermissions",
                "regions: ShadowRegions", "Crates: ShadowCrazyChest", "skyblock: ShadowSkyBlock",
                "battle pass: ShadowBattlePass", "ShadowCommand: ShadowCommand", "items: ShadowCustomizer",
                "mobs: MythicMobs, ShadowCustomizer", "NPCs: ShadowEssentials")) {
            assertTrue(info.contains(present), present + " in\n" + info);
        }
        EssentialsStandIn hub = plugin("ShadowEssentials");
        assertEquals(test.plugin.getDescription().getVersion(),
                hub.core().suite().find("shadowquests").orElseThrow().version());
    }

    @Test
    void rewardsReachEachPluginAndOurOwnMoneyIsNotCountedAsEarned() {
        StandInPlayer rewa = test.join("Rewa");
        UUID id = rewa.getUniqueId();
        test.console("sqa complete Rewa t_rewards");
        String claim = String.join("\n", test.run(rewa, "sq claim t_rewards"));
        assertFalse(claim.contains("SQ-"), claim);
        assertEquals(125, economy().balance(id, null).intValue());
        // The 125 paid by the money reward must not count toward suite_earn, so its progress stays
        // at 0.
        assertEquals(0.0, progress(rewa, "suite_earn"));
        assertEquals(3, amount(rewa, Material.EMERALD));
        // 150 pass XP from pass: 150 plus 2 tiers at 1000 XP each, 2150 in all.
        assertEquals(150 + 2 * 1000, ((BattlePassStandIn) plugin("ShadowBattlePass")).pass().xp(id));
        assertEquals("won", ((ScriptStandIn) plugin("ShadowCommand")).engine().variable("Rewa", "prize"));
        assertEquals(2, ((CratesStandIn) plugin("ShadowCrazyChest")).keys(id, "gold"));
        assertTrue(rewa.hasPermission("tint.vip"));
    }

    @Test
    void conditionsReadBalanceRegionIslandAndScript() {
        StandInPlayer gate = test.join("Gate");
        // Balance 600, island level 3, rank gold and a position in Arena: in each pair of
        // conditions the first is met and its twin is not.
        economy().setBalance(gate.getUniqueId(), null, 600);
        ((SkyBlockStandIn) plugin("ShadowSkyBlock")).setLevel(gate.getUniqueId(), 3);
        ((ScriptStandIn) plugin("ShadowCommand")).engine().set("Gate", "rank", "gold");
        gate.move(arena());
        test.console("sqa complete Gate t_gate");
        test.run(gate, "sq claim t_gate");
        for (Material given : List.of(Material.BREAD, Material.APPLE, Material.MELON_SLICE, Material.EGG)) {
            assertEquals(1, amount(gate, given), given.name());
        }
        for (Material held : List.of(Material.COOKIE, Material.CARROT, Material.BEEF, Material.FEATHER)) {
            assertEquals(0, amount(gate, held), held.name());
        }
    }

    @Test
    void economyEventsDriveMoneyShopMarketAndTokenObjectives() {
        StandInPlayer eco = test.join("Eco");
        UUID id = eco.getUniqueId();
        MemoryShadowEconomy economy = economy();
        economy.setBalance(id, null, 1000);
        eco.getInventory().addItem(new ItemStack(Material.DIAMOND, 2));
        on(() -> {
            // Buying 3 gold at 10 and 2 btc at 100 are both spending, 30 + 200 = 230 for spend;
            // selling 2 btc at 150 gives 300 sold and 100 profit.
            economy.shopBuy(eco, new ItemStack(Material.GOLD_INGOT), 3, 10);
            economy.shopSell(eco, new ItemStack(Material.DIAMOND), 2, 50);
            economy.setPrice("btc", 100);
            economy.buyAsset(id, "btc", 2);
            economy.setPrice("btc", 150);
            economy.sellAsset(id, "btc", 2);
            economy.mintTokens(id, "gems", 7);
            // A balance change whose reason starts with OUR_REASON must be ignored, so these 5000
            // add nothing to suite_earn.
            Bukkit.getPluginManager().callEvent(new BalanceChangeEvent(id, new BigDecimal(5000), "coins",
                    SuiteEventBridge.OUR_REASON + "quest:x"));
        });
        // The expected 100 + 300 is the shop sale of 2 at 50 plus the market sale of 2 at 150.
        assertEquals(100 + 300, Math.round(progress(eco, "suite_earn") * 10000));
        assertEquals(30 + 200, count(eco, "t_econ", "spend"));
        assertEquals(3, count(eco, "t_econ", "sbuy"));
        assertEquals(2, count(eco, "t_econ", "ssell"));
        assertEquals(200, count(eco, "t_econ", "cbuy"));
        assertEquals(300, count(eco, "t_econ", "csell"));
        assertEquals(100, count(eco, "t_econ", "cprofit"));
        assertEquals(7, count(eco, "t_econ", "tearn"));
    }

    @Test
    void regionProviderFeedsEnterEventsAndRegionFilters() {
        StandInPlayer walker = test.join("Walker");
        // This first ping happens outside Arena, so the region-filtered ping objective must not
        // count it.
        on(() -> test.api().custom(walker, "ping", 1));
        walker.move(arena());
        // Two ticks let the move register as entering the region.
        test.tick(2);
        on(() -> test.api().custom(walker, "ping", 1));
        assertEquals(1, count(walker, "t_world", "enter"));
        assertEquals(1, count(walker, "t_world", "ping"));
    }

    @Test
    void timersRaiseIslandPassPortfolioAndTokenLevels() {
        StandInPlayer lev = test.join("Lev");
        UUID id = lev.getUniqueId();
        ((SkyBlockStandIn) plugin("ShadowSkyBlock")).setLevel(id, 4);
        ((BattlePassStandIn) plugin("ShadowBattlePass")).pass().addTiers(id, 3, "test");
        economy().setBalance(id, null, 750);
        on(() -> economy().mintTokens(id, "gems", 12));
        // A minute of ticks lets the periodic check read island level, pass tier, balance and
        // token holdings.
        test.tick(20 * 60);
        assertEquals(4, count(lev, "t_levels", "isle"));
        assertEquals(3, count(lev, "t_levels", "tier"));
        // worth equals the 750 balance, since the btc bought in another test belonged to a
        // different player.
        assertEquals(750, count(lev, "t_levels", "worth"));
        assertEquals(12, count(lev, "t_levels", "hold"));
    }

    @Test
    void mythicAndTaggedMobKillsCountForCustomMobKill() {
        StandInPlayer hunter = test.join("Hunter");
        MythicBukkit mythic = plugin("MythicMobs");
        CustomizerStandIn customizer = plugin("ShadowCustomizer");
        for (String kind : List.of("mythic", "tagged", "vanilla")) {
            // Each mob is spawned on the main thread through server.call; the mythic one as
            // skeleton_king, the others as plain zombies.
            LivingEntity mob = test.server.call(() -> (LivingEntity) (kind.equals("mythic")
                    ? mythic.getMobManager().spawnMob("skeleton_king", EntityType.SKELETON, hunter.getLocation())
                            .getEntity()
                    : test.server.world().spawnEntity(hunter.getLocation(), EntityType.ZOMBIE)));
            // Only the tagged zombie carries the skeleton_king mark; the plain one must not count,
            // which gives 2.
            if (kind.equals("tagged")) customizer.markMob(mob, "skeleton_king");
            // Damage with the hunter as source ties the death to the hunter before the death event
            // is fired.
            mob.damage(100, hunter);
            test.fire(new EntityDeathEvent(mob, new ArrayList<>(), 0));
        }
        assertEquals(2, count(hunter, "t_world", "king"));
    }

    @Test
    void passQuestCompletionFeedsQuestCompleteWithPrefix() {
        StandInPlayer racer = test.join("Racer");
        BattlePassStandIn pass = plugin("ShadowBattlePass");
        on(() -> {
            // Only daily1 matches the target pass:daily1; weekly2 is ignored.
            pass.pass().completeQuest(racer, "daily1", 10);
            pass.pass().completeQuest(racer, "weekly2", 10);
        });
        assertEquals(1, count(racer, "t_world", "passq"));
    }

    @Test
    void gameStatsAndMatchEndsDriveGameObjectives() {
        StandInPlayer gamer = test.join("Gamer");
        GamesStandIn games = plugin("ShadowGames");
        UUID id = gamer.getUniqueId();
        on(() -> {
            // play counts only bedwars plays (2, not the 5 from skywars); wins reach 2 from the
            // wins stat together with the match end that names the player.
            games.recordStat(id, "bedwars", "played", 2);
            games.recordStat(id, "skywars", "played", 5);
            games.recordStat(id, "bedwars", "kills", 3);
            games.recordStat(id, "bedwars", "wins", 1);
            games.endMatch("bedwars", "Gamer");
        });
        assertEquals(2, count(gamer, "t_world", "play"));
        assertEquals(3, count(gamer, "t_world", "kill"));
        assertEquals(2, count(gamer, "t_world", "win"));
    }

    @Test
    void crateOpensAndVotesDriveTheirObjectives() {
        StandInPlayer voter = test.join("Voter");
        CratesStandIn crates = plugin("ShadowCrazyChest");
        VotifierStandIn votifier = plugin("Votifier");
        crates.giveKeys(voter.getUniqueId(), "vote", 1);
        on(() -> {
            crates.open(voter, "vote");
            crates.open(voter, "vote");
            votifier.vote("Voter", "site");
            // A vote for an unknown name, and the cancelled crate open fired below, must both be
            // ignored.
            votifier.vote("Nobody", "site");
        });
        CrateOpenEvent cancelled = new CrateOpenEvent(voter, "vote");
        cancelled.setCancelled(true);
        test.fire(cancelled);
        // The expected fractions are compared within 1e-9 because 1/3 and 1/5 are not exact in
        // binary floating point.
        assertEquals(1 / 3.0, progress(voter, "suite_crates"), 1e-9);
        assertEquals(1 / 5.0, progress(voter, "suite_vote"), 1e-9);
    }

    @Test
    void talkingToBoundNpcsCountsAndOffersTheirQuest() throws Exception {
        StandInPlayer talker = test.join("Talker");
        EssentialsStandIn hub = plugin("ShadowEssentials");
        // The villager is spawned and bound as NPC guide on the main thread.
        Entity guide = test.server.call(() -> {
            Entity villager = test.server.world().spawnEntity(talker.getLocation(), EntityType.VILLAGER);
            hub.npcs().create("guide", villager);
            return villager;
        });
        // The first talk offers tutorial_guide; after yes, the second talk completes it, and a
        // third talk finds nothing left to offer.
        talk(talker, guide);
        assertTrue(String.join("\n", talker.messages()).contains("Do you want to start Meet the guide?"));
        test.run(talker, answer(talker, "yes"));
        talk(talker, guide);
        assertTrue(test.api().hasCompleted(talker.getUniqueId(), "tutorial_guide"));
        talker.clearOutput();
        talk(talker, guide);
        assertTrue(String.join("\n", talker.messages()).contains("There is no quest for you here right now."));

        // Binding smith to t_offer is saved to npcs.yml before any smith NPC exists; t_offer does
        // not start by itself because auto-start is false.
        assertTrue(String.join("\n", test.console("sqa npc bind smith t_offer")).contains("now offers"));
        assertTrue(Files.readString(new File(test.dataFolder(), "npcs.yml").toPath()).contains("t_offer"));
        Entity smith = test.server.call(() -> hub.npcs().create("smith",
                test.server.world().spawnEntity(talker.getLocation(), EntityType.VILLAGER)).entity());
        talker.clearOutput();
        talk(talker, smith);
        assertTrue(String.join("\n", talker.messages()).contains("Do you want to start Smithing?"));
        // Saying no leaves t_offer unstarted; the next talk offers it again, and after yes one
        // more talk counts 1 of 2 for talk_npc smith 2, giving 0.5.
        assertTrue(String.join("\n", test.run(talker, answer(talker, "no"))).contains("Maybe another time."));
        talk(talker, smith);
        test.run(talker, answer(talker, "yes"));
        talk(talker, smith);
        assertEquals(0.5, progress(talker, "t_offer"));
    }

    static void talk(StandInPlayer player, Entity npc) {
        // Fires a main-hand interaction with the entity, then waits two ticks for the offer or
        // progress to follow.
        test.fire(new PlayerInteractEntityEvent(player, npc, EquipmentSlot.HAND));
        test.tick(2);
    }

    static String answer(StandInPlayer player, String choice) {
        List<String> buttons = player.buttons();
        // Searches from the newest button back for one ending in a space and the choice, then
        // drops its first character so test.run can run the rest.
        for (int i = buttons.size() - 1; i >= 0; i--) {
            if (buttons.get(i).endsWith(" " + choice)) return buttons.get(i).substring(1);
        }
        throw new AssertionError("no " + choice + " button in " + buttons);
    }
}
