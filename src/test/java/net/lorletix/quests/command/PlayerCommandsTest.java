/*
 * Runs each /sq action as a player would, on a server with the shipped quests plus group t,
 * ordered 99, holding t_locked, which requires tutorial_walk. Every test joins a new player
 * through join(). Console staff commands set up completions or progress, and the player command
 * then reports them. Assertions compare exact localised lines, so a text change in a language file
 * fails here.
 */
package net.lorletix.quests.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Locale;

import net.lorletix.quests.TestServer;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** The player command /sq, each action as a player uses it. */
class PlayerCommandsTest {

    @TempDir
    static File folder;
    static TestServer test;

    @BeforeAll
    static void start() {
        // Group and quest use YAML's inline map form; t_locked stays locked until tutorial_walk is
        // completed.
        TestServer.file(folder, "quests/t.yml", """
                group: {id: t, order: 99}
                quests:
                  t_locked: {display: Locked, requires: [tutorial_walk], objectives: ["custom t 1"]}
                """);
        test = TestServer.start(folder);
    }

    @AfterAll
    static void stop() {
        test.close();
    }

    /** A new player, past the login quest, its auto-claim and the credit line. */
    static StandInPlayer join(String name) {
        StandInPlayer player = test.join(name);
        test.tick(80);
        player.clearOutput();
        return player;
    }

    /**
     * Joins the reply lines so has() and assertEquals see the whole reply.
     */
    static String run(StandInPlayer player, String line) {
        return String.join("\n", test.run(player, line));
    }

    static void has(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), () -> "missing «" + part + "» in:\n" + out);
        }
    }

    @Test
    void bareCommandOpensTheQuestsMenu() {
        StandInPlayer ann = join("Ann");
        run(ann, "sq");
        // The menu opens on the first group, First steps.
        has(ann.describeOpenMenu(), "Quests · First steps", "Stretch your legs");
    }

    @Test
    void listShowsEachActiveQuestWithItsState() {
        StandInPlayer ben = join("Ben");
        // Completing two quests and claiming one produces the three states the list can show. The
        // bar is twenty marks at 0% and at 100% alike.
        test.console("sqa complete Ben tutorial_walk");
        test.console("sqa complete Ben tutorial_tools");
        run(ben, "sq claim tutorial_tools");
        has(run(ben, "sq list"), "Your active quests (",
                "• Say hello (tutorial_chat) |||||||||||||||||||| 0% — In progress",
                "• Stretch your legs (tutorial_walk) |||||||||||||||||||| 100% — Completed: rewards to claim",
                "• Tools of the trade (tutorial_tools) |||||||||||||||||||| 100% — Rewards claimed");
    }

    @Test
    void infoShowsDetailsAndHidesLockedHiddenQuests() {
        StandInPlayer cid = join("Cid");
        // Title, description, each objective with counter and percent, rewards, then how to open
        // or start the quest.
        assertEquals(List.of("Stretch your legs", "Walk around and look at the world.",
                "• distance walk (blocks) 0/200 (0%)", "Rewards:", " • 8x bread", " • 50 experience",
                "Open the menu with /shadowquests, or start it with /shadowquests start tutorial_walk."),
                test.run(cid, "sq info tutorial_walk"));
        // A locked hidden quest answers as if it did not exist until miner_1 is completed.
        assertEquals("No quest called miner_2.", run(cid, "sq info miner_2"));
        test.console("sqa complete Cid miner_1");
        has(run(cid, "sq info miner_2"), "Miner II: Iron", "Mine iron ore.");
    }

    @Test
    void startStartsOnceAndRefusesLockedQuests() {
        StandInPlayer dan = join("Dan");
        assertEquals("Quest started: Meet the guide.", run(dan, "sq start tutorial_guide"));
        assertEquals("Cannot start Meet the guide: already in progress or waiting to be claimed.",
                run(dan, "sq start tutorial_guide"));
        // The requirement refusal uses the quest's display name, Locked.
        assertEquals("Cannot start Locked: its requirements are not met yet.", run(dan, "sq start t_locked"));
    }

    @Test
    void abandonAsksFirstAndAStartResumesTheCounters() {
        StandInPlayer eve = join("Eve");
        // 50 of 200 blocks are recorded before abandoning. buttons() keeps every prompt's buttons,
        // so index 1 is the first prompt's No and index 2 the second prompt's Yes.
        test.console("sqa progress Eve distance_walk 50");
        has(run(eve, "sq abandon tutorial_walk"), "Abandon Stretch your legs? If you start it again", "[Yes] [No]");
        assertEquals("The quest goes on.", run(eve, eve.buttons().get(1)));
        run(eve, "sq abandon tutorial_walk");
        assertEquals("You abandoned Stretch your legs.", run(eve, eve.buttons().get(2)));
        assertEquals("Quest started: Stretch your legs.", run(eve, "sq start tutorial_walk"));
        // The counters resume on restart: 50 of 200 is 0.25.
        assertEquals(0.25, test.api().progressOf(eve.getUniqueId(), "tutorial_walk"));
    }

    @Test
    void claimGivesTheRewardsOfOneOrOfAllFinishedQuests() {
        StandInPlayer fay = join("Fay");
        assertEquals("There is nothing to claim.", run(fay, "sq claim"));
        test.console("sqa complete Fay tutorial_walk");
        test.console("sqa complete Fay tutorial_tools");
        // With the login quest, Graduation's three quests are done too.
        has(run(fay, "sq claim"), "You claimed the rewards of 3 quests.");
        assertTrue(fay.getInventory().contains(Material.BREAD) && fay.getInventory().contains(Material.TORCH));
        // After 25 ticks tutorial_deliver exists for Fay but is not finished, so claiming it is
        // refused.
        test.tick(25);
        assertEquals("This quest is not finished yet.", run(fay, "sq claim tutorial_deliver"));
        test.console("sqa complete Fay tutorial_deliver");
        // 36 stacks of 64 stone fill the 36 storage slots, so the rewards have no room and the
        // claim waits until the inventory is cleared.
        for (int i = 0; i < 36; i++) {
            fay.getInventory().addItem(new ItemStack(Material.STONE, 64));
        }
        assertEquals("Make room in your inventory first.", run(fay, "sq claim tutorial_deliver"));
        fay.getInventory().clear();
        has(run(fay, "sq claim tutorial_deliver"), "Rewards of A gift for the granary claimed!");
        assertTrue(fay.getInventory().contains(Material.GOLDEN_CARROT));
        assertEquals("You already claimed these rewards.", run(fay, "sq claim tutorial_deliver"));
    }

    @Test
    void chainsOpensTheChainsOverview() {
        StandInPlayer gus = join("Gus");
        run(gus, "sq chains");
        // The chain shows steps done out of three and names the next step.
        has(gus.describeOpenMenu(), "Quest chains", "miner | Steps done: 0/3", "Next: Miner I: Coal");
    }

    @Test
    void langListsSetsAndGoesBackToTheGameLanguage() {
        StandInPlayer hal = join("Hal");
        // Language ids match regardless of case, so IT_it selects it_IT. auto returns to the
        // client locale, and setting it to ITALY makes replies Italian again.
        assertEquals("Languages: en_US, it_IT. Choose one with /shadowquests lang <language>, or auto to follow your game.",
                run(hal, "sq lang"));
        assertEquals("No language called xx. Available: en_US, it_IT.", run(hal, "sq lang xx"));
        assertEquals("Lingua impostata: it_IT.", run(hal, "sq lang IT_it"));
        assertEquals("Non c'è niente da riscuotere.", run(hal, "sq claim"));
        assertEquals("Your language follows your game settings again.", run(hal, "sq lang auto"));
        hal.setLocale(Locale.ITALY);
        assertEquals("Non c'è niente da riscuotere.", run(hal, "sq claim"));
    }

    @Test
    void helpAndUnknownAction() {
        StandInPlayer ivy = join("Ivy");
        String help = run(ivy, "sq help");
        has(help, "Quests — commands", "/shadowquests abandon <quest> — abandon a quest");
        // ? is a second word for help.
        assertEquals(help, run(ivy, "sq ?"));
        assertEquals("Unknown action foo. Try help.", run(ivy, "sq foo"));
    }
}
