/*
 * Drives the in-game quest editor through one server, started once for the whole class over a
 * temporary folder that holds a quest setting many fields. The click and type helpers act as a
 * player, advance the server two ticks, and return the text of the open menu, so each step sees
 * the menu the previous step produced. The tests check four things. Saving unchanged rebuilds an
 * equal quest. A newly created quest is written, loaded and runs its command reward. Reward edits
 * keep keys the editor does not show. Delete and discard ask for confirmation first.
 */
package net.lorletix.quests.gui;

import static net.lorletix.quests.gui.MenusTest.answerYes;
import static net.lorletix.quests.gui.MenusTest.said;
import static net.lorletix.quests.gui.MenusTest.slotIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import net.lorletix.quests.TestServer;
import net.lorletix.quests.condition.Condition;
import net.lorletix.quests.objective.Objective;
import net.lorletix.quests.quest.Quest;
import net.lorletix.quests.reward.Reward;

import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** The in-game editor, driven by clicks and typed answers as an author would. */
class EditorTest {

    @TempDir
    static File folder;
    static TestServer test;

    @BeforeAll
    static void start() {
        // rt_all writes one objective as a string and one as a map, mixes string and map rewards,
        // and sets many options, so a save round-trip has plenty it could lose.
        TestServer.file(folder, "quests/rt.yml", """
                group: {id: rt, period: NEVER}
                quests:
                  rt_all:
                    display: "<green>All fields"
                    description: ["<gray>One", "<gray>Two"]
                    icon: {material: DIAMOND_SWORD, name: "<red>Blade", glow: true}
                    objectives:
                      - "block_break stone,dirt 5"
                      - {type: mob_kill, target: zombie, amount: 3, min-y: 10}
                    rewards: ["money: 5", "xp: 3 levels", {type: COMMAND, id: greet, commands: ["say hi <player>"]}]
                    conditions: ["level: >=1", "not-gamemode: creative"]
                    require-all: false
                    time-limit: 2h
                    repeat: 3
                    repeatable: true
                    chain: rtc
                    chain-step: 2
                    requires: [tutorial_walk]
                    unlocks: [tutorial_chat]
                    npc: guide
                    hidden: true
                    weight: 2.5
                    auto-start: false
                    auto-claim: true
                """);
        // The server is shared by all tests; each test joins its own player, but quest files
        // changed by one test stay changed for those that run later.
        test = TestServer.start(folder);
    }

    @AfterAll
    static void stop() {
        test.close();
    }

    /** Clicks like a person: menus ignore a second click within 100 ms. */
    static String click(StandInPlayer player, int slot, ClickType type) {
        try {
            // An interrupt is rethrown unchecked so callers need no throws clause; the two ticks
            // afterwards let the click handler run before the menu is read back.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        player.click(slot, type);
        test.tick(2);
        return player.describeOpenMenu();
    }

    static String click(StandInPlayer player, int slot) {
        return click(player, slot, ClickType.LEFT);
    }

    /**
     * The slot is looked up by item name at call time, so the click follows the menu's current
     * layout.
     */
    static String click(StandInPlayer player, String name) {
        return click(player, slotIn(player, name), ClickType.LEFT);
    }

    static String type(StandInPlayer player, String answer) {
        // The chat line is read by the editor as the answer to its pending question.
        player.chat(answer);
        test.tick(2);
        return player.describeOpenMenu();
    }

    static String file(String path) throws IOException {
        // The path is relative to the plug-in's data folder.
        return Files.readString(new File(test.dataFolder(), path).toPath());
    }

    @Test
    void savingAQuestFromTheEditorKeepsEveryField() {
        Quest before = test.core().quests().quest("rt_all");
        // Both objective forms, every reward and both conditions were read.
        assertEquals(List.of(2, 3, 2), List.of(before.objectives().size(), before.rewards().size(), before.conditions().size()));
        StandInPlayer ro = test.join("Ro");
        ro.setOp(true);
        test.run(ro, "sqa editor");
        click(ro, "All fields");
        // Slot 32 on the quest page saves it; here nothing was changed first.
        click(ro, 32);
        // Twenty ticks give the save and the reload time to finish before the quest is looked up
        // again.
        test.tick(20);
        Quest after = test.core().quests().quest("rt_all");
        // A different Quest object shows that a reload happened, and equal field lists show that
        // nothing was lost in the round-trip.
        assertNotSame(before, after);
        assertEquals(fields(before), fields(after));
    }

    private static List<Object> fields(Quest q) {
        // Flattens a quest into comparable values, turning objectives, rewards and conditions into
        // their map, YAML, id and raw forms, so the comparison does not rely on equals in those
        // classes.
        return List.of(q.groupId(), q.display(), q.description(), q.icon().toYaml(), q.fallbackIcon(),
                q.objectives().stream().map(Objective::toMap).toList(), q.rewards().stream().map(Reward::toYaml).toList(),
                q.rewards().stream().map(Reward::id).toList(),
                q.conditions().stream().map(Condition::raw).toList(), q.requireAll(), q.timeLimitMillis(),
                q.maxCompletions(), q.repeatable(), q.chain(), q.chainStep(), q.requires(), q.unlocks(), q.npc(),
                q.hidden(), q.weight(), q.autoStart(), q.autoClaim());
    }

    @Test
    void createdQuestIsSavedLoadedAndRunsItsCommandReward() throws IOException {
        StandInPlayer ed = test.join("Ed");
        ed.setOp(true);
        test.run(ed, "sqa editor");
        // Slot 49 asks for the new quest's id, which the typed t_new answers.
        click(ed, 49);
        assertTrue(type(ed, "t_new").startsWith("Editing t_new"), ed::describeOpenMenu);
        click(ed, 14);
        click(ed, 40);
        click(ed, "spawner break");
        // A non-number amount is refused with a message and the question stays open, so the
        // following answer of 3 is accepted.
        type(ed, "many");
        assertTrue(said(ed).contains("many is not a number"), () -> said(ed));
        assertTrue(type(ed, "3").contains("spawner break"), ed::describeOpenMenu);
        click(ed, 38);
        click(ed, 15);
        click(ed, 41);
        click(ed, "Command");
        // The command uses the <player> placeholder, so claiming t_new completes tutorial_walk for
        // whoever claims it.
        type(ed, "sqa complete <player> tutorial_walk");
        click(ed, 37);
        click(ed, 32);
        assertTrue(said(ed).contains("Quest saved and loaded."), () -> said(ed));
        test.tick(2);
        String saved = file("quests/editor.yml");
        // A quest made in the editor is written to quests/editor.yml.
        assertTrue(saved.contains("t_new:") && saved.contains("sqa complete <player> tutorial_walk"), saved);
        assertTrue(test.api().questIds().contains("t_new"));

        test.run(ed, "sq start t_new");
        test.console("sqa complete Ed t_new");
        // Completing t_new alone does not run the command; it runs only when the reward is
        // claimed.
        assertFalse(test.api().hasCompleted(ed.getUniqueId(), "tutorial_walk"));
        test.run(ed, "sq claim t_new");
        test.tick(2);
        assertTrue(test.api().hasCompleted(ed.getUniqueId(), "tutorial_walk"), () -> said(ed));
    }

    @Test
    void rewardEditsKeepUnshownKeysBundlesTakeANameAndACommandValueRuns() throws IOException {
        StandInPlayer bea = test.join("Bea");
        bea.setOp(true);
        test.run(bea, "sqa editor");
        click(bea, "Baker");
        click(bea, 15);
        // Opens the existing random reward; after the rename, the COOKIE 16 entry that the editor
        // does not show must still be in the file.
        click(bea, "a random reward");
        click(bea, 13);
        type(bea, "<gold>Fresh treats");
        click(bea, 22);
        click(bea, 41);
        // A bundle reward asks for a name, which is saved as value: starter.
        click(bea, "Bundle");
        type(bea, "starter");
        click(bea, 41);
        click(bea, "Command");
        type(bea, "say first");
        // The command reward's page shows its current value as Now: say first; slot 11 replaces
        // it, so say first must be gone from the saved file.
        assertTrue(click(bea, "a special reward").contains("Now: say first"), bea::describeOpenMenu);
        click(bea, 11);
        assertTrue(type(bea, "sqa complete <player> tutorial_walk").contains("Now: sqa complete <player> tutorial_walk"),
                bea::describeOpenMenu);
        click(bea, 22);
        click(bea, 37);
        click(bea, 32);
        assertTrue(said(bea).contains("Quest saved and loaded."), () -> said(bea));
        test.tick(2);
        String saved = file("quests/daily.yml");
        assertTrue(saved.contains("Fresh treats") && saved.contains("COOKIE 16") && saved.contains("value: starter")
                && !saved.contains("say first"), saved);

        // Claiming daily_bread must still pay the reward shown as +1 stone sword and also run the
        // edited command.
        test.console("sqa complete Bea daily_bread");
        test.run(bea, "sq claim daily_bread");
        test.tick(2);
        assertTrue(said(bea).contains("+1 stone sword"), () -> said(bea));
        assertTrue(test.api().hasCompleted(bea.getUniqueId(), "tutorial_walk"), () -> said(bea));
    }

    @Test
    void deleteAndDiscardAskFirst() throws IOException {
        StandInPlayer al = test.join("Al");
        al.setOp(true);
        test.run(al, "sqa editor");
        // Right-clicking a quest in the editor list asks before deleting it; answerYes confirms.
        click(al, slotIn(al, "Gaining experience"), ClickType.RIGHT);
        assertTrue(said(al).contains("Delete the quest Gaining experience (tutorial_level)?"), () -> said(al));
        answerYes(al);
        test.tick(2);
        assertTrue(said(al).contains("Quest Gaining experience deleted."), () -> said(al));
        // The quest is removed both from its file and from the loaded quest ids.
        assertFalse(file("quests/examples.yml").contains("tutorial_level:"));
        assertFalse(test.api().questIds().contains("tutorial_level"));

        test.run(al, "sqa editor");
        assertTrue(click(al, "Stretch your legs").startsWith("Editing tutorial_walk"), al::describeOpenMenu);
        // On a quest's editing page, slot 40 asks before throwing the draft away; after the yes,
        // sqa info reports no open drafts.
        click(al, 40);
        answerYes(al);
        assertTrue(said(al).contains("Changes discarded."), () -> said(al));
        assertTrue(String.join("\n", test.run(al, "sqa info")).contains("open editor drafts: 0"));
    }
}
