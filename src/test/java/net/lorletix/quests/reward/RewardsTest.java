/*
 * Claims one quest for each reward kind and checks the result where it lands: Vault balances, key
 * and pass counts, permissions, the inventory, items dropped in the world, potion effects and
 * messages. The quest files are written before boot and define groups r and r2, with one quest for
 * each case. Each test joins its own player. claim() completes the quest from the console, claims
 * it as the player and asserts the claim message. The choice test closes the server and calls
 * boot() again, so test is reassigned and later tests use the new instance.
 */
package net.lorletix.quests.reward;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import net.lorletix.quests.TestServer;

import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.plugins.crates.CratesStandIn;

/** Each reward kind (jobs §E), granted by claiming a quest, with stand-ins of the plug-ins they go through. */
class RewardsTest {

    @TempDir
    static File folder;
    static TestServer test;

    @BeforeAll
    static void start() {
        // In place of two bundled files: no login reward at join, and room under the Free ceiling.
        TestServer.file(folder, "quests/daily.yml", """
                group: {id: r}
                quests:
                  r_item: {objectives: ["custom r 1"], rewards: ["COBBLESTONE 100"]}
                  r_money: {objectives: ["custom r 1"], rewards: ["money: 250"]}
                  r_xp: {objectives: ["custom r 1"], rewards: ["xp: 5", "xp: 2 levels", "xp: 1 level"]}
                  r_cmd: {objectives: ["custom r 1"], rewards: ["command: /key give <player> cmd 3"]}
                  r_perm: {objectives: ["custom r 1"], rewards: ["permission: t.node"]}
                  r_keys: {objectives: ["custom r 1"], rewards: ["crate: vote 2", "pass: 50"]}
                  r_token: {objectives: ["custom r 1"], rewards: ["token: gems 5"]}
                """);
        // Each quest here tests one case that a plain reward list cannot: random picks, bundles,
        // effects, gated and silent rewards, and choices.
        TestServer.file(folder, "quests/sea-chain.yml", """
                group: {id: r2}
                quests:
                  r_random:
                    objectives: ["custom r 1"]
                    rewards: [{type: RANDOM, picks: 3, options: [{item: DIAMOND 1}, {item: EMERALD 1, weight: 0}]}]
                  r_bundle: {objectives: ["custom r 1"], rewards: ["bundle: starter", "bundle: nope"]}
                  r_fx:
                    objectives: ["custom r 1"]
                    rewards: ["message: Hi <player>", "broadcast: Cheer <player>", "title: Top|Bottom",
                              "sound: entity.experience_orb.pickup 1 1", "effect: speed 30s 2"]
                  r_gate:
                    objectives: ["custom r 1"]
                    rewards: [{item: GOLD_INGOT 1, conditions: ["permission: no.such"]},
                              {type: VANILLA_XP, amount: 4, silent: true}, "IRON_INGOT 1",
                              "minecraft:diamond 2", {material: "minecraft:emerald"}]
                  r_choice:
                    objectives: ["custom r 1"]
                    rewards: [{type: CHOICE, options: [EMERALD 1, LAPIS_LAZULI 1]}]
                  r_drawn:
                    objectives: ["custom r 1"]
                    rewards: [{type: CHOICE, options: ["crate: gold 4"]}, {type: CHOICE, options: ["command: key give <player> gold 1"]}]
                """);
        boot();
    }

    static void boot() {
        // Starts with these plug-ins enabled, so money, permissions, crate keys and pass XP have
        // somewhere to go. The choice test calls this again to restart.
        test = TestServer.startWith(folder, "Vault", "ShadowPermissions", "ShadowCrazyChest", "ShadowBattlePass");
    }

    @AfterAll
    static void stop() {
        test.close();
    }

    @Test
    void itemsFillTheInventoryAndTheRestIsDropped() {
        StandInPlayer p = test.join("Ivy");
        // Leaves only slot 0 empty.
        for (int slot = 1; slot < 36; slot++) p.getInventory().setItem(slot, new ItemStack(Material.DIRT));
        // 64 cobblestone fill slot 0 and the other 36 are dropped.
        assertTrue(claim(p, "r_item").contains("+100 cobblestone"));
        assertEquals(64, count(p, Material.COBBLESTONE));
        int dropped = 0;
        // Adds up the cobblestone lying in the world as dropped items.
        for (Item item : test.server.world().items()) {
            if (item.getItemStack().getType() == Material.COBBLESTONE) dropped += item.getItemStack().getAmount();
        }
        assertEquals(36, dropped);
    }

    @Test
    void moneyIsDepositedThroughVault() {
        StandInPlayer p = test.join("Mo");
        assertTrue(claim(p, "r_money").contains("+250 coins"));
        assertEquals(List.of("Mo: $250.00"), test.console("vault balance Mo"));
    }

    @Test
    void experienceIsGivenAsPointsAndAsLevels() {
        StandInPlayer p = test.join("Xia");
        claim(p, "r_xp");
        // The 5 points appear as total experience, while the 2 levels and the 1 level add up to
        // level 3.
        assertEquals(5, p.getTotalExperience());
        assertEquals(3, p.getLevel());
    }

    @Test
    void aCommandRunsOnTheConsoleWithThePlayerFilledIn() {
        claim(test.join("Cmd"), "r_cmd");
        // <player> was replaced by the name Cmd, so the keys went to that player.
        assertEquals(List.of("Cmd has 3 cmd key(s)"), test.console("key count Cmd cmd"));
    }

    @Test
    void aPermissionIsGrantedThroughThePermissionPlugin() {
        StandInPlayer p = test.join("Per");
        assertFalse(p.hasPermission("t.node"));
        assertTrue(claim(p, "r_perm").contains("New permission: t.node"));
        assertTrue(p.hasPermission("t.node"));
    }

    @Test
    void crateKeysAndPassXpGoThroughTheirPlugins() {
        claim(test.join("Kay"), "r_keys");
        assertEquals(List.of("Kay has 2 vote key(s)"), test.console("key count Kay vote"));
        assertTrue(test.console("pass info Kay").get(0).startsWith("Kay: 50 XP"));
    }

    @Test
    void tokensAreMintedThroughShadowEconomy() {
        // Loads ShadowEconomy only for this test; the finally block disables it again so other
        // tests run without it.
        JavaPlugin economy = test.server.loadStandIns(null, "ShadowEconomy").get(0);
        try {
            assertTrue(claim(test.join("Tok"), "r_token").contains("+5 gems tokens"));
            assertEquals(List.of("Tok: gems=5.0"), test.console("eco tokens Tok"));
        } finally {
            test.server.disable(economy);
            test.settle();
        }
    }

    @Test
    void aRandomRewardDrawsEachPickByWeight() {
        StandInPlayer p = test.join("Ran");
        claim(p, "r_random");
        // All three picks are diamonds, because the emerald's weight of 0 is never drawn.
        assertEquals(3, count(p, Material.DIAMOND));
        assertEquals(0, count(p, Material.EMERALD));
    }

    @Test
    void aBundleGrantsItsRewardsYmlEntryAndAMissingOneIsWarnedAtLoad() {
        StandInPlayer p = test.join("Bun");
        claim(p, "r_bundle");
        assertEquals(1, count(p, Material.STONE_SWORD));
        assertEquals(16, count(p, Material.BREAD));
        assertEquals(List.of("Bun: $100.00"), test.console("vault balance Bun"));
        // The unknown bundle 'nope' is reported when the quests load, not when they are claimed.
        assertTrue(logged(test, "rewards.yml has no bundle 'nope', named by r_bundle"));
    }

    @Test
    void messageBroadcastTitleSoundAndEffectReachThePlayer() {
        StandInPlayer p = test.join("Fay");
        StandInPlayer other = test.join("Gus");
        claim(p, "r_fx");
        assertTrue(p.messages().contains("Hi Fay"));
        assertTrue(other.messages().contains("Cheer Fay"));
        assertTrue(p.titles().contains("Top | Bottom"));
        assertTrue(p.sounds().contains("sound minecraft:entity.experience_orb.pickup 1.0 1.0"));
        PotionEffect speed = p.getActivePotionEffects().iterator().next();
        assertEquals(PotionEffectType.SPEED, speed.getType());
        // 30s is 600 ticks at 20 ticks a second. Level 2 is amplifier 1, because amplifiers count
        // from 0.
        assertEquals(600, speed.getDuration());
        assertEquals(1, speed.getAmplifier());
    }

    @Test
    void aRewardWhoseConditionFailsIsSkippedAndASilentOneSaysNothing() {
        StandInPlayer p = test.join("Gia");
        List<String> said = claim(p, "r_gate");
        // The gold needs permission no.such, which the player lacks, so it is skipped.
        assertEquals(0, count(p, Material.GOLD_INGOT));
        assertEquals(1, count(p, Material.IRON_INGOT));
        assertEquals(4, p.getTotalExperience());
        assertTrue(said.containsAll(List.of("+1 iron ingot", "+2 diamond", "+1 emerald")), said::toString);
        // The silent experience is given, as getTotalExperience shows, but no line announces it.
        assertFalse(said.contains("+4 experience"), said::toString);
    }

    @Test
    void aChoiceOpensItsMenuAndIsDrawnAtRandomWhenLeftOpenAtShutdown() {
        StandInPlayer p = test.join("Cho");
        claim(p, "r_choice");
        test.tick(5);
        String menu = p.describeOpenMenu();
        assertTrue(menu.startsWith("Choose your reward") && menu.contains("emerald") && menu.contains("lapis"), menu);
        // Closing without picking leaves the choice pending.
        p.closeInventory();
        // Drawn at shutdown too: options that go through the server's scheduler.
        claim(p, "r_drawn");
        test.tick(5);
        p.closeInventory();
        assertEquals(0, count(p, Material.EMERALD) + count(p, Material.LAPIS_LAZULI));
        // Taken before the close, because boot() replaces test and its plugin manager.
        CratesStandIn crates = (CratesStandIn) test.server.getPluginManager().getPlugin("ShadowCrazyChest");
        TestServer before = test;
        test.close();
        boot();
        // p still refers to the old player; the closed server granted one of the two options to
        // it.
        assertEquals(1, count(p, Material.EMERALD) + count(p, Material.LAPIS_LAZULI));
        assertTrue(p.messages().stream().anyMatch(line -> line.matches("\\+1 (emerald|lapis lazuli)")),
                p.messages()::toString);
        // 4 keys come from the crate option and 1 from the command option.
        assertEquals(5, crates.keys(p.getUniqueId(), "gold"));
        // Three choices were pending at shutdown: r_choice's one and r_drawn's two.
        assertTrue(logged(before, "Choice rewards: 3 had not been chosen at shutdown and were drawn at random."));
        // Checked in the old server's log, which must hold no line containing "[SQ-".
        assertFalse(logged(before, "[SQ-"), before.server.log()::toString);
    }

    /** Completes the quest as staff, claims it as the player; returns what the player was sent by the claim. */
    private static List<String> claim(StandInPlayer p, String quest) {
        test.console("sqa complete " + p.getName() + " " + quest);
        List<String> said = test.run(p, "sq claim " + quest);
        // The claim message uses the quest id, since these quests have no display names.
        assertTrue(said.contains("Rewards of " + quest + " claimed!"), said::toString);
        return said;
    }

    private static boolean logged(TestServer server, String part) {
        // Takes a server so that the choice test can read the log of a closed instance.
        return server.server.log().stream().anyMatch(line -> line.contains(part));
    }

    private static int count(StandInPlayer p, Material material) {
        int total = 0;
        // Counts only storage contents; empty slots are null and are skipped.
        for (ItemStack stack : p.getInventory().getStorageContents()) {
            if (stack != null && stack.getType() == material) total += stack.getAmount();
        }
        return total;
    }
}
