/*
 * Exercises each /sqa action from the console or an operator on one server. That server loads a
 * faulty group t whose only quest requires a missing quest and has no rewards, so the content
 * check has known problems to report. join() lets 80 ticks pass and clears output. console() joins
 * reply lines, and has() asserts substrings. Confirmations go through sqanswer: answer() replays
 * the token from the latest prompt with yes or no. Edits on disk, such as turning the editor off
 * and adding group t2, stay in place for the tests that follow.
 */
package net.lorletix.quests.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.lorletix.quests.TestServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** The staff command /sqa, each action from the console or an operator. */
class AdminCommandsTest {

    /** A group with one faulty quest: it requires a quest that does not exist and gives nothing. */
    static final String FAULTY = "config-version: 1\ngroup:\n  id: t\n  period: NEVER\n  size: all\n"
            + "quests:\n  t_bad:\n    requires: [ghost]\n    objectives:\n      - \"chat_message 1\"\n";

    @TempDir
    static File folder;
    static TestServer test;

    @BeforeAll
    static void start() {
        TestServer.file(folder, "quests/t.yml", FAULTY);
        test = TestServer.start(folder);
    }

    @AfterAll
    static void stop() {
        test.close();
    }

    /**
     * After 80 ticks the activity caused by joining is over, and clearing output leaves only the
     * replies to the test's own commands.
     */
    static StandInPlayer join(String name) {
        StandInPlayer player = test.join(name);
        test.tick(80);
        player.clearOutput();
        return player;
    }

    /**
     * Joining reply lines with newlines lets has() search the whole reply at once.
     */
    static String console(String line) {
        return String.join("\n", test.console(line));
    }

    static void has(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), () -> "missing «" + part + "» in:\n" + out);
        }
    }

    /** Answers the console's latest question the way the console is told to. */
    static String answer(String word) {
        // Takes the last console line mentioning sqanswer and uses its third space-separated word
        // as the prompt token. The prompt's wording must keep the token in that position.
        String asked = test.server.getConsoleSender().messages().stream()
                .filter(line -> line.contains("sqanswer ")).reduce((first, last) -> last).orElseThrow();
        return console("sqanswer " + asked.split(" ")[2] + " " + word);
    }

    @Test
    void helpListsTheStaffCommands() {
        String help = console("sqa");
        has(help, "ShadowQuests — staff commands", "/sqadmin resetcycle <group> — start a new cycle of a group now");
        // Bare sqa and sqa help print the same text. An unknown action is named back with a
        // pointer to help.
        assertEquals(help, console("sqa help"));
        assertEquals("Unknown action foo. Try help.", console("sqa foo"));
    }

    @Test
    void editorOpensAndReloadAppliesChangedFiles() throws IOException {
        StandInPlayer olga = join("Olga");
        olga.setOp(true);
        test.run(olga, "sqa editor");
        has(olga.describeOpenMenu(), "Quest editor", "Id: miner_1");
        Path config = new File(test.dataFolder(), "config.yml").toPath();
        // The regex finds enabled: true under editor:, skipping any comment lines between them,
        // and changes only that value to false.
        Files.writeString(config, Files.readString(config)
                .replaceFirst("(editor:\\s*\\n(?:\\s*#.*\\n)*\\s*enabled:) true", "$1 false"));
        // A copy of the faulty group with id t2 and quest t_new adds one quest and one group,
        // giving 37 quests in 11 groups.
        TestServer.file(folder, "quests/t2.yml", FAULTY.replace("t_bad", "t_new").replace("id: t", "id: t2"));
        has(console("sqa reload"), "Reloaded in", "37 quests in 11 groups.");
        assertTrue(test.api().questIds().contains("t_new"));
        // The reload closed the open editor menu, and with editor.enabled false the command now
        // refuses.
        assertEquals("(no menu open)", olga.describeOpenMenu());
        assertEquals("The editor is turned off (editor.enabled in config.yml).",
                String.join("", test.run(olga, "sqa editor")));
    }

    @Test
    void infoReportsTheRunningSetUp() {
        // The expected values are those of this server: local file storage, sync off and the Free
        // edition.
        has(console("sqa info"), "ShadowQuests v", "Storage: local file · Sync: off", "Cycles: off (Free edition)",
                "Edition: Free", "NPCs: ShadowEssentials missing", "Scheduler: Paper");
    }

    @Test
    void checkReportsContentProblems() {
        // Both faults of t_bad must appear, along with the notes about NPC-offered and repeating
        // content.
        has(console("sqa check"), "problems found:", "• Quest t_bad requires ghost, which does not exist.",
                "• Quest t_bad has no rewards.", "• Quest tutorial_guide is offered by an NPC",
                "• Group daily repeats (DAILY), but automatic cycles are a Premium feature");
    }

    @Test
    void giveStartsAQuestForAnOnlinePlayer() {
        StandInPlayer gil = join("Gil");
        // give only starts a quest. A second give for a quest already running or waiting to be
        // claimed reports that instead.
        assertEquals("Start tutorial_guide for Gil: started", console("sqa give Gil tutorial_guide"));
        assertTrue(gil.messages().contains("Quest started: Meet the guide."));
        assertEquals("Start tutorial_guide for Gil: already in progress or waiting to be claimed",
                console("sqa give Gil tutorial_guide"));
    }

    @Test
    void completeFinishesAQuestOrSaysItCannot() {
        StandInPlayer kim = join("Kim");
        // miner_2 cannot be started for a new player, so it cannot be completed either.
        assertEquals("Quest tutorial_tools completed for Kim.", console("sqa complete Kim tutorial_tools"));
        assertTrue(test.api().hasCompleted(kim.getUniqueId(), "tutorial_tools"));
        assertEquals("Could not complete miner_2 for Kim: it cannot be started for them.",
                console("sqa complete Kim miner_2"));
    }

    @Test
    void progressFeedsObjectivesOfTheTypeAndTargetName() {
        UUID lea = join("Lea").getUniqueId();
        // Only objectives whose target matches receive progress. dirt leaves tutorial_tools at 0,
        // and crafting_table fills one of its two objectives, giving 0.5.
        assertEquals("Sent 1 item_craft progress to Lea.", console("sqa progress Lea item_craft 1 dirt"));
        assertEquals(0.0, test.api().progressOf(lea, "tutorial_tools"));
        console("sqa progress Lea item_craft 1 crafting_table");
        assertEquals(0.5, test.api().progressOf(lea, "tutorial_tools"));
        // chat_message takes no target; one message completes tutorial_chat.
        console("sqa progress Lea chat_message 1");
        assertTrue(test.api().hasCompleted(lea, "tutorial_chat"));
    }

    @Test
    void resetWipesAPlayerOnlyWhenConfirmed() {
        UUID max = join("Max").getUniqueId();
        console("sqa complete Max tutorial_walk");
        // reset only asks at first. Answering no keeps the completion; a second prompt answered
        // yes wipes it.
        has(console("sqa reset Max"), "Wipe every quest of Max");
        assertEquals("Nothing was reset.", answer("no"));
        assertTrue(test.api().hasCompleted(max, "tutorial_walk"));
        console("sqa reset Max");
        assertEquals("The quests of Max were wiped.", answer("yes"));
        assertFalse(test.api().hasCompleted(max, "tutorial_walk"));
    }

    @Test
    void resetCycleStartsTheGroupAgainForEveryone() {
        UUID ned = join("Ned").getUniqueId();
        console("sqa give Ned daily_walk");
        console("sqa complete Ned daily_walk");
        assertTrue(test.api().hasCompleted(ned, "daily_walk"));
        // resetcycle also asks first. The completion is checked again 5 ticks after the yes.
        has(console("sqa resetcycle daily"), "Start a new cycle of daily now?");
        assertEquals("New cycle started for daily.", answer("yes"));
        test.tick(5);
        assertFalse(test.api().hasCompleted(ned, "daily_walk"));
    }

    @Test
    void typesAreListedToTheConsoleAndShownToPlayersInAMenu() {
        // The console gets a text list of the 80 types by category, while an operator gets a menu.
        has(console("sqa types"), "80 objective types:", "blocks: block_break, block_place, ore_mine");
        StandInPlayer ola = join("Ola");
        ola.setOp(true);
        test.run(ola, "sqa types");
        has(ola.describeOpenMenu(), "Objective types", "Blocks | 9 types");
    }

    @Test
    void questsListsEachGroupAndQuest() {
        // Each group line shows the period, quest count and file; t's only quest shows 0 rewards.
        has(console("sqa quests"), "examples (NEVER, 7 quests, file quests/examples.yml)",
                " • tutorial_tools — 2 objectives, 2 rewards", "t (NEVER, 1 quests, file quests/t.yml)",
                " • t_bad — 1 objectives, 0 rewards");
    }

    @Test
    void npcBindingsAreListedAndWrittenToNpcsYml() throws IOException {
        // Bindings are written to npcs.yml. Binding or unbinding twice reports the repeat instead
        // of changing anything, and unbinding the last quest removes the npc's key.
        Path npcs = new File(test.dataFolder(), "npcs.yml").toPath();
        has(console("sqa npc"), "Quests offered by NPCs (integration: ShadowEssentials missing)", "• guide: tutorial_guide");
        assertEquals("NPC baker now offers weekly_smelt.", console("sqa npc bind baker weekly_smelt"));
        assertEquals("NPC baker already offers weekly_smelt.", console("sqa npc bind baker weekly_smelt"));
        has(Files.readString(npcs), "baker:\n  - weekly_smelt");
        has(console("sqa npc list"), "• baker: weekly_smelt");
        assertEquals("NPC baker no longer offers weekly_smelt.", console("sqa npc unbind baker weekly_smelt"));
        assertEquals("NPC baker does not offer weekly_smelt.", console("sqa npc unbind baker weekly_smelt"));
        assertFalse(Files.readString(npcs).contains("baker"));
        // Too few arguments print the usage line.
        assertEquals("Usage: /sqadmin npc bind|unbind <npc> <quest>", console("sqa npc bind"));
    }
}
