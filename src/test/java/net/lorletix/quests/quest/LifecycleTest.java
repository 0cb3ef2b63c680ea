/*
 * Drives a shared test server through the quest lifecycle and checks what players see, what the
 * log says and what the API reports. The start() method writes four quest files and then starts
 * one server for every test. Each test joins a player under its own name so that the quests,
 * progress and inventory of one test do not reach another. Tests send player commands with run,
 * staff commands with console, and fire objective events through the API. They then settle or tick
 * before reading messages, progress or completions. The test field is replaced whenever setting()
 * restarts the server.
 */
package net.lorletix.quests.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lorletix.quests.TestServer;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** The quest lifecycle (jobs §F) as players and staff drive it, on the Free edition. */
class LifecycleTest {

    /**
     * Holds the quest files written below and the server's data folder; JUnit creates it once for
     * the whole class because it is static.
     */
    @TempDir
    static File folder;
    /**
     * Shared by every test and reassigned by setting(), so helpers always read the current
     * instance.
     */
    static TestServer test;

    @BeforeAll
    static void start() {
        // Three bundled chains make room for these quests under the Free ceiling of 40.
        TestServer.file(folder, "quests/sea-chain.yml", """
                group: {id: t, period: FORTNIGHTLY, order: 20}
                quests:
                  tutorial_walk: {objectives: ["custom dup 1"]}
                  t_timed: {time-limit: 2s, objectives: ["custom tick 5"]}
                  t_yes: {conditions: ["not-level: >=5", "bogus: 1"], objectives: ["custom yes 1"]}
                  t_no: {conditions: ["not-level: <5"], objectives: ["custom no 1"]}
                  t_two:
                    objectives: [{type: item_deliver, target: [wheat], amount: 32},
                                 {type: item_deliver, target: [wheat], amount: 16}]
                """);
        // A sequential group of size 1: a player holds s1 first, and s2 is handed out only once s1
        // is done.
        TestServer.file(folder, "quests/builder-chain.yml", """
                group: {id: seq, sequential: true, size: 1, order: 20}
                quests:
                  s1: {objectives: ["custom s1 1"]}
                  s2: {objectives: ["custom s2 1"]}
                """);
        // A group whose completion reward should reach the player once, even though b1 can be
        // repeated.
        TestServer.file(folder, "quests/warrior-chain.yml", """
                group: {id: bonus, order: 20, completion-rewards: ["message: Bonus for <player>"]}
                quests:
                  b1: {repeatable: true, objectives: ["custom b 1"]}
                """);
        // Declares the group id 'daily' a second time; the load test expects only quests/daily.yml
        // to be used, so t_ghost must never load.
        TestServer.file(folder, "quests/zz.yml", """
                group: {id: daily}
                quests:
                  t_ghost: {objectives: ["custom g 1"]}
                """);
        // Must come after every file is written, because the quest files are read when the server
        // starts.
        test = TestServer.start(folder);
    }

    @AfterAll
    static void stop() {
        test.close();
    }

    @Test
    void loadWarnsAndSkipsDuplicatesAndReadsAnUnknownPeriodAsNever() {
        String log = log();
        // The unknown FORTNIGHTLY period is reported, and group t falls back to NEVER.
        assertTrue(log.contains("period 'FORTNIGHTLY' unknown. Using NEVER"), log);
        assertTrue(log.contains("the id 'tutorial_walk' appears in more than one group"));
        assertTrue(log.contains("two files declare the group 'daily'. Only quests/daily.yml is used."));
        // Group t lists five quests, but the duplicate tutorial_walk is skipped, which leaves 4.
        assertTrue(String.join("\n", test.console("sqa quests")).contains("t (NEVER, 4 quests"));
        assertFalse(test.api().questIds().contains("t_ghost"));
        // The prefix matches only tutorial_walk, and it appears once, so the duplicate did not add
        // a second copy.
        assertEquals(List.of("tutorial_walk"), ids(test.join("Abe"), "tutorial_w"));
    }

    @Test
    void assignsEachGroupBySizeAndDrawsTheSameQuestsAgainForThePlayer() {
        StandInPlayer p = test.join("Ann");
        List<String> daily = ids(p, "daily_");
        assertEquals(3, daily.size());
        assertEquals(2, ids(p, "weekly_").size());
        assertEquals(List.of("tutorial_walk", "tutorial_chat", "tutorial_guide", "tutorial_tools", "tutorial_level",
                "tutorial_deliver", "tutorial_graduate"), ids(p, "tutorial_"));
        // The First steps bonus waits for Graduation, which the others complete.
        for (String id : List.of("chat", "guide", "tools", "level", "deliver", "walk")) {
            // walk comes last in the loop; Graduation must still be announced before the First
            // steps bonus.
            test.console("sqa complete Ann tutorial_" + id);
        }
        assertTrue(all(p).indexOf("Quest completed: Graduation!") < all(p).indexOf("You finished every first step!"), all(p));
        // A reset asks for confirmation first; confirm() answers the prompt and waits for the
        // reset.
        confirm(test.console("sqa reset Ann"));
        // After the reset the same daily quests are drawn again, in the same order, for this
        // player.
        assertEquals(daily, ids(p, "daily_"));
    }

    @Test
    void aSequentialGroupHandsOutTheNextQuestOnlyAfterTheFirst() {
        StandInPlayer p = test.join("Sid");
        // The prefix is a regex fragment, so s\d matches s1 and s2 but no other id.
        assertEquals(List.of("s1"), ids(p, "s\\d"));
        test.console("sqa complete Sid s1");
        assertEquals(List.of("s1", "s2"), ids(p, "s\\d"));
    }

    @Test
    void aQuestThatDoesNotStartByItselfCountsNothingUntilStarted() {
        StandInPlayer p = test.join("Pam");
        // An event that arrives before the quest is started leaves its progress at 0.
        named(p, "talk_npc", "guide");
        assertEquals(0, progress(p, "tutorial_guide"));
        assertTrue(test.run(p, "sq start tutorial_guide").contains("Quest started: Meet the guide."));
        named(p, "talk_npc", "guide");
        assertEquals(1, progress(p, "tutorial_guide"));
        // Offline, a quest that waits for its start is not one done.
        StandInPlayer pat = test.join("Pat");
        // Quitting and settling puts the player offline, so hasCompleted is answered from what was
        // stored.
        test.server.quit(pat);
        test.settle();
        assertFalse(test.api().hasCompleted(pat.getUniqueId(), "tutorial_guide"));
    }

    @Test
    void progressIsShownThrottledButTheLastStepAlways() {
        StandInPlayer p = test.join("Pia");
        // Three updates take the walk to 50, 100 and 200 of 200. Only the first and the last show
        // an action bar; the 100 is throttled.
        for (int step : new int[]{50, 50, 100}) {
            test.api().fire(p, "distance_walk", step);
            test.settle();
        }
        List<String> shown = p.actionBars().stream().filter(line -> line.startsWith("Stretch your legs »")).toList();
        assertEquals(2, shown.size(), shown::toString);
        assertTrue(shown.get(0).contains("distance walk (blocks) 50/200") && shown.get(1).contains("200/200"));
    }

    @Test
    void aTimedOutQuestStartsOverFromZero() throws InterruptedException {
        StandInPlayer p = test.join("Tim");
        named(p, "custom", "tick");
        // One tick of the five that custom tick 5 needs gives 1/5 = 0.2.
        assertEquals(0.2, progress(p, "t_timed"), 1e-9);
        p = rejoin(p);
        // Sleeps past the 2s time limit, so the next event finds the window expired.
        Thread.sleep(2100);
        named(p, "custom", "tick");
        assertEquals(0, progress(p, "t_timed"));
        assertTrue(p.messages().contains("Time is up for t_timed: its progress starts over."));
        // The new window is stored too, so a rejoin does not expire it again.
        named(p = rejoin(p), "custom", "tick");
        assertEquals(0.2, progress(p, "t_timed"), 1e-9);
    }

    @Test
    void completionIsAnnouncedAndAnAutoClaimQuestClaimsItself() {
        StandInPlayer p = test.join("Cal");
        test.console("sqa complete Cal tutorial_walk");
        assertTrue(p.messages().containsAll(List.of("Quest completed: Stretch your legs!",
                "Claim the rewards in /shadowquests or with /shadowquests claim tutorial_walk.")));
        assertTrue(p.titles().contains("Quest completed! | Stretch your legs"));
        assertTrue(p.sounds().contains("sound minecraft:entity.player.levelup 0.7 1.2"));
        p.clearOutput();
        test.console("sqa complete Cal tutorial_chat");
        // The automatic claim needs server ticks to run before its message appears.
        test.tick(10);
        assertTrue(p.messages().contains("Rewards of Say hello claimed!"), p.messages()::toString);
        assertFalse(all(p).contains("claim tutorial_chat"));
        // Its money reward, with no economy plug-in: a warning and nothing given.
        assertFalse(all(p).contains("coins"));
        assertTrue(log().contains("[economy] no economy installed: money rewards are not delivered."));
    }

    @Test
    void theGroupBonusIsGivenOnceAndARepeatableQuestStartsFreshAfterItsClaim() {
        StandInPlayer p = test.join("Bea");
        test.console("sqa complete Bea b1");
        test.run(p, "sq claim b1");
        assertTrue(test.run(p, "sq start b1").contains("Quest started: b1."));
        assertEquals(0, progress(p, "b1"));
        test.console("sqa complete Bea b1");
        // b1 was completed twice, but the group bonus is sent only once.
        assertEquals(1, occurrences(all(p), "You completed every quest in bonus!"));
        assertEquals(1, occurrences(all(p), "Bonus for Bea"));
        // The bonus is not counted as a quest done, before or after a rejoin.
        int done = test.api().completedEver(p.getUniqueId());
        assertEquals(done, test.api().completedEver(rejoin(p).getUniqueId()));
        // Offline, rows are counted: b1's two completions share one, and the bonus marker is none.
        test.server.quit(test.server.getPlayerExact("Bea"));
        test.settle();
        // Offline, b1's two completions are stored as one row, so the count is one below the
        // online one.
        assertEquals(done - 1, test.api().completedEver(p.getUniqueId()));
    }

    @Test
    void aQuestWithARepeatLimitRunsOut() {
        StandInPlayer p = test.join("Rex");
        // Each round starts, completes and claims suite_earn; after three rounds no repeats are
        // left.
        for (int i = 0; i < 3; i++) {
            test.run(p, "sq start suite_earn");
            test.console("sqa complete Rex suite_earn");
            assertTrue(test.run(p, "sq claim suite_earn").contains("Rewards of Entrepreneur claimed!"));
        }
        assertEquals(List.of("Cannot start Entrepreneur: no repeats left."), test.run(p, "sq start suite_earn"));
        // A row of an earlier cycle holds the total reached then, which the later row already counts.
        int done = test.api().completedEver(p.getUniqueId());
        test.server.quit(p);
        test.settle();
        // Adds a row for an earlier cycle with completions 1, while the player is offline.
        test.core().database().update("INSERT INTO sq_quests (uuid, quest, cycle, state, completions)"
                + " VALUES (?, 'suite_earn', '2026-11', 2, 1)", p.getUniqueId().toString());
        // The count after rejoining must ignore that row, because the later row already holds its
        // total.
        assertEquals(done, test.api().completedEver(test.join("Rex").getUniqueId()));
    }

    @Test
    void aClaimWithoutRoomIsRefusedAndLosesNothing() {
        StandInPlayer p = test.join("Kim");
        // Fills all 36 storage slots, so the bread reward has no room.
        for (int slot = 0; slot < 36; slot++) p.getInventory().setItem(slot, new ItemStack(Material.DIRT));
        test.console("sqa complete Kim tutorial_walk");
        assertEquals(List.of("Make room in your inventory first."), test.run(p, "sq claim tutorial_walk"));
        // The first claim was refused but the quest stays completed, so a second claim after
        // clearing still succeeds.
        p.getInventory().clear();
        assertTrue(test.run(p, "sq claim tutorial_walk").contains("Rewards of Stretch your legs claimed!"));
        assertEquals(8, count(p, Material.BREAD));
    }

    @Test
    void theFreeEditionKeepsRepeatingGroupsOnOneCycleButResetCycleStillWorks() {
        StandInPlayer p = test.join("Dan");
        // Picks any daily quest but daily_login to complete.
        String daily = ids(p, "daily_").stream().filter(id -> !id.equals("daily_login")).findFirst().orElseThrow();
        QuestService quests = test.core().quests();
        // The Free edition gives repeating groups the single cycle "once".
        assertEquals("once", test.server.call(() -> quests.cycleOf(p, quests.quest(daily))));
        assertTrue(log().contains("the group 'daily' is DAILY, but automatic cycles are a Premium feature"));
        assertTrue(test.console("sqa info").contains("Cycles: off (Free edition)"));
        test.console("sqa complete Dan " + daily);
        assertTrue(test.api().hasCompleted(p.getUniqueId(), daily));
        // resetcycle still clears that cycle, so the completion is gone afterwards.
        confirm(test.console("sqa resetcycle daily"));
        assertFalse(test.api().hasCompleted(p.getUniqueId(), daily));
    }

    @Test
    void completingAChainStepUnlocksTheHiddenNextOneByItself() {
        StandInPlayer p = test.join("Max");
        assertEquals(List.of("miner_1"), ids(p, "miner_"));
        // miner_2 is hidden until miner_1 is done, so starting it is refused as unknown.
        assertEquals(List.of("No quest called miner_2."), test.run(p, "sq start miner_2"));
        test.console("sqa complete Max miner_1");
        named(p, "ore_mine", "iron_ore");
        // An event that arrives right after miner_1 completes does not count yet; miner_2 is
        // unlocked only after the server ticks.
        assertEquals(0, progress(p, "miner_2"));
        test.tick(20);
        named(p, "ore_mine", "iron_ore");
        // After 20 ticks one event counts, as the fraction 1/24.
        assertEquals(1 / 24.0, progress(p, "miner_2"), 1e-9);
    }

    @Test
    void conditionsGateAssignmentAndStartAreNegatedByNotAndIgnoredWhenUnknown() {
        StandInPlayer p = test.join("Una");
        // The "(" in ids() keeps tutorial_ out. A new player is below level 5, so t_yes passes its
        // not-level >=5 check and ignores bogus. t_no fails not-level <5.
        assertEquals(List.of("t_timed", "t_yes", "t_two"), ids(p, "t_"));
        assertFalse(ids(p, "monthly_").contains("monthly_enchant"));
        assertEquals(List.of("Cannot start t_no: its requirements are not met yet."), test.run(p, "sq start t_no"));
        assertTrue(log().contains("unknown requirement 'bogus: 1'. It will be ignored."));
    }

    @Test
    void aDeliveryTakesOnlyWhatIsMissing() {
        StandInPlayer p = test.join("Del");
        p.getInventory().addItem(new ItemStack(Material.WHEAT, 64), new ItemStack(Material.WHEAT, 20));
        deliver(p);
        // The player holds 64 + 20 = 84 wheat and 52 are left, so only the 32 still missing were
        // taken.
        assertEquals(52, count(p, Material.WHEAT));
        assertEquals(1, progress(p, "tutorial_deliver"));
    }

    @Test
    void abandoningGivesTheDeliveredItemsBack() {
        StandInPlayer p = test.join("Ref");
        p.getInventory().addItem(new ItemStack(Material.WHEAT, 20));
        deliver(p);
        // 20 handed in and 12 missing, so the quest needs 32 in all.
        assertTrue(p.messages().contains("You handed in 20 items for A gift for the granary. Still missing: 12."));
        assertEquals(0, count(p, Material.WHEAT));
        abandon(p, "tutorial_deliver");
        assertEquals(20, count(p, Material.WHEAT));
        assertTrue(p.messages().contains("20 handed-in items were given back to you."));
        assertEquals(0, progress(p, "tutorial_deliver"));
    }

    @Test
    void twoDeliveriesOfOneItemShareWhatThePlayerHas() {
        StandInPlayer p = test.join("Two");
        p.getInventory().addItem(new ItemStack(Material.WHEAT, 40));
        QuestService quests = test.core().quests();
        // deliver returns the amount taken; all 40 wheat go in, split over both objectives.
        assertEquals(40L, test.server.call(() -> test.core().deliveries().deliver(p, quests.quest("t_two"))));
        test.settle();
        // 0.75 fits 32 filling the first objective and 8 of 16 filling the second, (1 + 0.5) / 2.
        assertEquals(0.75, progress(p, "t_two"), 1e-9);
        abandon(p, "t_two");
        // Abandoning gives back the whole 40, from both objectives.
        assertEquals(40, count(p, Material.WHEAT));
    }

    @Test
    void nothingIsGivenBackWhenRefundsAreOff() throws IOException {
        // Rewrites config.yml and restarts the server, so this test gets a new test instance.
        setting("refund-on-cancel: true", "refund-on-cancel: false");
        try {
            StandInPlayer p = test.join("Nor");
            p.getInventory().addItem(new ItemStack(Material.WHEAT, 20));
            deliver(p);
            abandon(p, "tutorial_deliver");
            assertEquals(0, count(p, Material.WHEAT));
            assertFalse(all(p).contains("given back"));
        } finally {
            // Restores the setting and restarts again, so later tests see refunds on.
            setting("refund-on-cancel: false", "refund-on-cancel: true");
        }
    }

    @Test
    void theCreditLineFollowsOnlyTheFirstClaimOfASession() {
        StandInPlayer p = test.join("Bro");
        claim(p, "tutorial_walk");
        claim(p, "tutorial_tools");
        // Two claims in one session print the credit line once.
        assertEquals(1, occurrences(all(p), "Quests by ShadowQuests · free edition"));
        claim(rejoin(p), "tutorial_level");
        // The rejoin starts a new session, so the next claim prints it again.
        assertEquals(2, occurrences(all(p), "Quests by ShadowQuests · free edition"));
    }

    @Test
    void progressIsSavedOnQuitAndFoundOnRejoin() {
        StandInPlayer p = test.join("Quin");
        test.api().fire(p, "distance_walk", 50);
        test.console("sqa complete Quin tutorial_tools");
        // 50 of the walk's 200 blocks survive the quit as 50 / 200 = 0.25.
        assertEquals(0.25, progress(p = rejoin(p), "tutorial_walk"), 1e-9);
        // The reminder about unclaimed quests is sent some ticks after the join, so the server
        // ticks first.
        test.tick(60);
        assertTrue(p.messages().contains("You have 1 completed quests to claim: open /shadowquests."));
    }

    // ---------------------------------------------------------------- helpers

    /** The ids of the player's active quests (from /sq list) that match the pattern, in order. */
    private static List<String> ids(StandInPlayer p, String prefix) {
        // The prefix goes straight into the regex, and \w* finishes the id: "tutorial_w" matches
        // tutorial_walk.
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("\\((" + prefix + "\\w*)\\)").matcher(String.join("\n", test.run(p, "sq list")));
        while (m.find()) out.add(m.group(1));
        return out;
    }

    /** Answers yes to the console prompt in {@code reply}. */
    private static void confirm(List<String> reply) {
        // Finds the first "sqanswer <token> yes" command in the reply; the test fails if there is
        // none.
        Matcher m = Pattern.compile("(sqanswer \\S+ yes)").matcher(String.join("\n", reply));
        assertTrue(m.find(), reply::toString);
        test.console(m.group(1));
        test.settle();
    }

    /** Clicks the player's last chat button that answers yes. */
    private static void yes(StandInPlayer p) {
        // Runs the next-to-last button as the player's command, without its first character; there
        // must be at least two buttons.
        List<String> buttons = p.buttons();
        test.run(p, buttons.get(buttons.size() - 2).substring(1));
    }

    private static void click(StandInPlayer p, String text) {
        // Each line of the menu description starts with a slot number and a colon; the first line
        // holding the text is clicked.
        for (String line : p.describeOpenMenu().split("\n")) {
            if (line.contains(text)) {
                p.click(Integer.parseInt(line.substring(0, line.indexOf(':'))), ClickType.LEFT);
                test.settle();
                return;
            }
        }
        // Fails with the whole menu, so the test report shows what was open.
        throw new AssertionError(text + " not in " + p.describeOpenMenu());
    }

    private static void deliver(StandInPlayer p) {
        // The steps run in order: open the menu, pick the quest, choose to hand in, then confirm.
        test.run(p, "sq");
        click(p, "A gift for the granary");
        click(p, "Hand in items");
        yes(p);
    }

    private static void abandon(StandInPlayer p, String quest) {
        test.run(p, "sq abandon " + quest);
        yes(p);
    }

    private static StandInPlayer rejoin(StandInPlayer p) {
        test.server.quit(p);
        // Settle after quitting so the save is done before the same name joins again.
        test.settle();
        return test.join(p.getName());
    }

    private static void setting(String from, String to) throws IOException {
        Path config = test.dataFolder().toPath().resolve("config.yml");
        // A plain text replace: it does nothing if the from text is not in the file.
        Files.writeString(config, Files.readString(config).replace(from, to));
        test = test.restart();
    }

    private static void claim(StandInPlayer p, String quest) {
        test.console("sqa complete " + p.getName() + " " + quest);
        test.run(p, "sq claim " + quest);
        test.tick(20);
    }

    private static void named(StandInPlayer p, String type, String name) {
        // Fires one event of the type, with the given name as its target.
        test.api().fireNamed(p, type, 1, name);
        test.settle();
    }

    private static double progress(StandInPlayer p, String quest) {
        return test.api().progressOf(p.getUniqueId(), quest);
    }

    private static String all(StandInPlayer p) {
        return String.join("\n", p.messages());
    }

    private static String log() {
        return String.join("\n", test.server.log());
    }

    private static int occurrences(String text, String part) {
        // The limit -1 keeps empty trailing pieces, so a match at the end still counts: "a x a"
        // split on "a" gives 3 pieces, which is 2 matches.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    private static int count(StandInPlayer p, Material material) {
        int total = 0;
        // Counts only storage contents, not armor or off-hand; empty slots are null and are
        // skipped.
        for (ItemStack stack : p.getInventory().getStorageContents()) {
            if (stack != null && stack.getType() == material) total += stack.getAmount();
        }
        return total;
    }
}
