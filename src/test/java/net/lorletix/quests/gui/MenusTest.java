/*
 * Checks the player menus through one shared server. It covers the quest list with its tabs and
 * claim-all, the quest detail actions, chains, choice rewards and the type browser. It also covers
 * the locked inventory, slot lists read from menu files, and the chat prompt's timeout and cancel.
 * Static helpers read the open menu as lines of the form "slot: name", find slots by item name,
 * click and tick, answer yes/no prompts through their chat buttons, and count items; EditorTest
 * reuses slotIn, said and answerYes. Config files written before the start shorten the answer
 * timeout and shape two menus' content slots.
 */
package net.lorletix.quests.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import net.lorletix.quests.TestServer;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** Every player screen's main click, and the rules all menus share. */
class MenusTest {

    @TempDir
    static File folder;
    static TestServer test;

    @BeforeAll
    static void start() {
        // Unanswered questions expire at the next minute tick; nothing else here asks one.
        TestServer.file(folder, "config.yml", "editor:\n  answer-timeout: 1ms\n");
        // Slot lists: one with no valid slot falls back to the default; a reversed range counts, junk is skipped.
        TestServer.file(folder, "menus/quests.yml", "quests:\n  content: \"none, 60-99\"\n");
        TestServer.file(folder, "menus/chains.yml", "chains:\n  content: \" 12-10, x, 99\"\n");
        // t_choice has a CHOICE reward with two options and an XP reward carrying its own display
        // name.
        TestServer.file(folder, "quests/t.yml", """
                group: {id: tgui, display: Test, order: 99}
                quests:
                  t_choice:
                    display: Pick one
                    objectives: ["chat_message 1"]
                    rewards:
                      - type: CHOICE
                        options: ["DIAMOND 1", "EMERALD 2"]
                      - {type: VANILLA_XP, amount: 1, display: "<gold>Mystery box"}
                """);
        test = TestServer.start(folder);
    }

    @AfterAll
    static void stop() {
        test.close();
    }

    /** The slot whose item name starts with {@code name} in the player's open menu. */
    static int slotIn(StandInPlayer player, String name) {
        // Only lines whose text before ': ' is all digits count as slots, and the first line whose
        // item name starts with the given prefix wins.
        for (String line : player.describeOpenMenu().split("\n")) {
            int colon = line.indexOf(": ");
            // colon > 0 rejects lines that begin with the separator; startsWith at colon + 2
            // compares the name right after ': '.
            if (colon > 0 && line.substring(0, colon).matches("\\d+") && line.startsWith(name, colon + 2)) {
                return Integer.parseInt(line.substring(0, colon));
            }
        }
        // Failing with the whole menu text shows which items were there instead.
        throw new AssertionError(name + " not in " + player.describeOpenMenu());
    }

    static String click(StandInPlayer player, int slot) {
        // There is no pause here, unlike EditorTest.click, which waits 100 ms because menus ignore
        // a second click within that time.
        player.click(slot, ClickType.LEFT);
        test.tick(2);
        return player.describeOpenMenu();
    }

    static String click(StandInPlayer player, String name) {
        return click(player, slotIn(player, name));
    }

    static String menu(StandInPlayer player, String command) {
        test.run(player, command);
        return player.describeOpenMenu();
    }

    /** Clicks the [Yes] button of the last yes/no question. */
    static void answerYes(StandInPlayer player) {
        // The second to last chat button is taken as [Yes] of the latest question; chatting its
        // text acts as clicking it, and fewer than two buttons throws.
        List<String> buttons = player.buttons();
        player.chat(buttons.get(buttons.size() - 2));
    }

    static String said(StandInPlayer player) {
        return String.join("\n", player.messages());
    }

    static int count(StandInPlayer player, Material material) {
        int total = 0;
        // getStorageContents leaves out armour and off-hand slots; empty slots come back as null
        // and are skipped.
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            if (stack != null && stack.getType() == material) total += stack.getAmount();
        }
        return total;
    }

    @Test
    void questsMenuSwitchesTabsOpensQuestsClaimsAllAndOpensChains() {
        StandInPlayer ann = test.join("Ann");
        String quests = menu(ann, "sq");
        // On Free the repeating groups never reset, so neither their tabs nor their quests show a reset line.
        assertTrue(quests.contains("\n10: Stretch your legs") && !quests.contains(" page ") && !quests.contains("New quests in"), quests);
        // Slot 1 is the Daily quests tab, and slot 10 there opens a quest that shows no reset
        // line.
        assertTrue(click(ann, 1).startsWith("Quests · Daily quests"), ann::describeOpenMenu);
        assertFalse(click(ann, 10).contains("New quests in"), ann::describeOpenMenu);
        menu(ann, "sq");
        // Slot 49 claims everything; with nothing complete it only says so.
        click(ann, 49);
        assertTrue(said(ann).contains("There is nothing to claim."));
        test.console("sqa complete Ann tutorial_walk");
        menu(ann, "sq");
        click(ann, 49);
        assertTrue(said(ann).contains("You claimed the rewards of 1 quests."), () -> said(ann));
        // Claiming tutorial_walk puts 8 bread in the inventory.
        assertEquals(8, count(ann, Material.BREAD));
        menu(ann, "sq");
        assertTrue(click(ann, "Say hello").startsWith("Say hello\n"), ann::describeOpenMenu);
        menu(ann, "sq");
        // Slot 47 opens the chains menu.
        assertTrue(click(ann, 47).startsWith("Quest chains"), ann::describeOpenMenu);
    }

    @Test
    void questDetailStartsAbandonsDeliversAndClaims() {
        StandInPlayer bo = test.join("Bo");
        menu(bo, "sq");
        // Slot 31 on the detail page reads Start quest before starting and Abandon quest once the
        // quest is active.
        assertTrue(click(bo, "Meet the guide").contains("\n31: Start quest"), bo::describeOpenMenu);
        assertTrue(click(bo, 31).contains("\n31: Abandon quest"), bo::describeOpenMenu);
        assertTrue(said(bo).contains("Quest started: Meet the guide."), () -> said(bo));
        menu(bo, "sq");
        click(bo, "Meet the guide");
        click(bo, "Abandon");
        answerYes(bo);
        assertTrue(said(bo).contains("You abandoned Meet the guide."), () -> said(bo));

        bo.getInventory().addItem(new ItemStack(Material.WHEAT, 40));
        menu(bo, "sq");
        click(bo, "A gift for the granary");
        click(bo, "Hand in items");
        answerYes(bo);
        // Of the 40 wheat, 32 are handed in, leaving the 8 checked next.
        assertTrue(said(bo).contains("You handed in 32 items"), () -> said(bo));
        assertEquals(8, count(bo, Material.WHEAT));
        menu(bo, "sq");
        click(bo, "A gift for the granary");
        // Once the delivery is done, slot 31 claims the quest, which gives 8 golden carrots.
        click(bo, 31);
        assertEquals(8, count(bo, Material.GOLDEN_CARROT));
    }

    @Test
    void chainsMenuOpensTheFirstUnfinishedStep() {
        StandInPlayer cy = test.join("Cy");
        test.console("sqa complete Cy miner_1");
        menu(cy, "sq chains");
        // With miner_1 done, clicking the miner chain opens its next step, Miner II: Iron.
        assertTrue(click(cy, "miner").contains("Miner II: Iron"), cy::describeOpenMenu);
    }

    @Test
    void choiceRewardGrantsThePickedOption() {
        StandInPlayer di = test.join("Di");
        // sq info lists the XP reward by its display name, Mystery box.
        assertTrue(test.run(di, "sq info t_choice").contains(" • Mystery box"), () -> said(di));
        test.console("sqa complete Di t_choice");
        test.run(di, "sq claim t_choice");
        // Six ticks give the claim time to open the choice menu.
        test.tick(6);
        assertTrue(di.describeOpenMenu().startsWith("Choose your reward"), di::describeOpenMenu);
        // Picking the second option gives 2 emeralds and no diamonds.
        click(di, "2x emerald");
        assertEquals(2, count(di, Material.EMERALD));
        assertEquals(0, count(di, Material.DIAMOND));
    }

    @Test
    void typesBrowserClickSendsTheTypeId() {
        StandInPlayer ed = test.join("Ed");
        ed.setOp(true);
        menu(ed, "sqa types");
        // Clicking a type closes the menu and prints that type's id.
        assertEquals("(no menu open)", click(ed, "block break"));
        assertTrue(said(ed).contains("Objective type block_break"), () -> said(ed));
    }

    @Test
    void menusKeepTheirItemsAndLockThePlayersInventory() {
        StandInPlayer fay = test.join("Fay");
        fay.getInventory().setItem(0, new ItemStack(Material.STONE, 5));
        String before = menu(fay, "sq");
        // click returns false when the click is refused; slot 9 is in the menu, and 81, past the
        // menu's slots, is in the player's own inventory.
        assertFalse(fay.click(9, ClickType.LEFT));
        assertFalse(fay.click(81, ClickType.SHIFT_LEFT));
        test.tick(2);
        // Nothing moved: the menu text is unchanged and the 5 stone stay in slot 0.
        assertEquals(before, fay.describeOpenMenu());
        assertEquals(5, fay.getInventory().getItem(0).getAmount());
        assertEquals(5, count(fay, Material.STONE));
    }

    @Test
    void slotListsFromMenuFilesAndPageArrowsOnlyTowardsMorePages() {
        StandInPlayer gil = test.join("Gil");
        String first = menu(gil, "sq chains");
        // The chains list ' 12-10, x, 99' yields slots 10, 11 and 12, so the first page ends at 12
        // and has only a next arrow at 44.
        assertTrue(first.contains("\n12: ") && !first.contains("\n13: ") && !first.contains("Previous page")
                && first.contains("\n44: Next page"), first);
        String last = click(gil, 44);
        // The last page starts again at slot 10, has nothing at 11, and shows only the previous
        // arrow at 36.
        assertTrue(last.contains("\n10: ") && !last.contains("\n11: ") && last.contains("\n36: « Previous page")
                && !last.contains("Next page"), last);
    }

    @Test
    void textInputCancelsOnTimeoutAndOnCancelAndReopensTheMenu() {
        StandInPlayer hal = test.join("Hal");
        hal.setOp(true);
        menu(hal, "sqa editor");
        hal.click(49, ClickType.LEFT);
        // 1200 ticks are one minute at 20 ticks per second.
        test.tick(1200);
        assertTrue(said(hal).contains("No answer arrived in time"), () -> said(hal));
        assertTrue(hal.describeOpenMenu().startsWith("Quest editor"), hal::describeOpenMenu);
        // Clearing earlier messages keeps the timeout text out of the second check.
        hal.clearOutput();
        menu(hal, "sqa editor");
        hal.click(49, ClickType.LEFT);
        // Typing cancel ends the prompt at once and reopens the editor.
        hal.chat("cancel");
        test.tick(2);
        assertTrue(said(hal).contains("Input cancelled."), () -> said(hal));
        assertTrue(hal.describeOpenMenu().startsWith("Quest editor"), hal::describeOpenMenu);
    }
}
