/*
 * Drives the quest plug-in's public API the way another plug-in would, on one server started for
 * the class with an extra group of three quests that never repeat. Each test joins a player of its
 * own, but every test shares the server, its registries and the quest files on disk. Progress
 * pushed through the API is counted only after settle(). Events are captured by a MONITOR listener
 * that keeps only quests whose ids start with api_. The placeholder test loads PlaceholderAPI
 * while the server is running and reads the same counters through the expansion.
 */
package net.lorletix.quests.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.clip.placeholderapi.PlaceholderAPI;

import net.lorletix.quests.TestServer;
import net.lorletix.quests.api.event.QuestEvent;
import net.lorletix.quests.api.event.QuestProgressEvent;
import net.lorletix.quests.core.text.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** The public API as another plug-in calls it, its events, and the PlaceholderAPI expansion. */
class ApiAndPlaceholdersTest {

    /**
     * Quest files written here before start() are read when the server starts; files written later
     * take effect only after a reload.
     */
    @TempDir
    static File folder;
    static TestServer test;
    static ShadowQuestsAPI api;

    @BeforeAll
    static void start() {
        // api_fire needs two anvil uses and api_custom needs three units of the custom target
        // token. api_manual has auto-start off, so only an explicit start begins it.
        TestServer.file(folder, "quests/api.yml", "group:\n  id: apitest\n  period: NEVER\nquests:\n"
                + "  api_fire:\n    objectives: [\"anvil_use 2\"]\n"
                + "  api_custom:\n    objectives: [\"custom token 3\"]\n"
                + "  api_manual:\n    auto-start: false\n    objectives: [\"custom other 1\"]\n");
        test = TestServer.start(folder);
        api = test.api();
    }

    @AfterAll
    static void stop() {
        test.close();
    }

    /**
     * Resolves placeholders through PlaceholderAPI itself, so the expansion answers only while
     * that plug-in is loaded.
     */
    private static String papi(OfflinePlayer player, String text) {
        return PlaceholderAPI.setPlaceholders(player, text);
    }

    @Test
    void identifiesItselfAndListsItsRegistries() {
        assertEquals(test.plugin.getPluginMeta().getVersion(), api.version());
        assertEquals(1, api.apiVersion());
        // 38 is the 35 shipped quests plus the three from api.yml.
        assertEquals(38, api.questIds().size());
        assertTrue(api.questIds().contains("api_manual"));
        assertTrue(api.groupIds().containsAll(List.of("apitest", "daily", "examples")));
        assertTrue(api.objectiveTypeIds().containsAll(List.of("custom", "anvil_use")));
        assertFalse(api.premium());
    }

    @Test
    void pushesProgressFiresEventsAndAnswersStateOffline() {
        List<String> events = new CopyOnWriteArrayList<>();
        // An empty Listener plus an executor lambda receives every QuestEvent subtype. A
        // CopyOnWriteArrayList lets the executor add entries and the test read them without
        // locking.
        Bukkit.getPluginManager().registerEvent(QuestEvent.class, new Listener() { }, EventPriority.MONITOR,
                (listener, event) -> {
                    QuestEvent e = (QuestEvent) event;
                    // Only api_ quests are recorded, because joining also fires events for the
                    // shipped quests. Progress events add the objective index and current/goal,
                    // for example 0 1/2 after one anvil use.
                    if (e.questId().startsWith("api_")) events.add(e.getEventName() + " " + e.questId() + " "
                            + e.groupId() + (e instanceof QuestProgressEvent p
                                    ? " " + p.objectiveIndex() + " " + p.current() + "/" + p.goal() : ""));
                }, test.plugin);
        StandInPlayer ann = test.join("Ann");
        // The lifetime count is read after 45 ticks, so completions triggered by joining are
        // already in the baseline.
        test.tick(45);
        int ever = api.completedEver(ann.getUniqueId());

        // api_manual has auto-start off. The first start gives OK, a second gives ALREADY, and an
        // unknown id gives UNKNOWN.
        assertEquals("OK", api.start(ann, "api_manual"));
        assertEquals("ALREADY", api.start(ann, "api_manual"));
        assertEquals("UNKNOWN", api.start(ann, "nope"));
        api.fire(ann, "anvil_use", 1);
        api.custom(ann, "token", 3);
        test.settle();
        // One of two anvil uses gives 0.5.
        assertEquals(0.5, api.progressOf(ann.getUniqueId(), "api_fire"));
        assertEquals("NOT_DONE", api.claim(ann, "api_fire"));
        assertEquals("OK", api.claim(ann, "api_custom"));
        assertEquals("ALREADY", api.claim(ann, "api_custom"));
        // The start comes first, then progress in the order it was pushed, then api_custom
        // completes after reaching 3/3. Progress events carry a null group id, and api_fire never
        // completes.
        assertEquals(List.of("QuestStartEvent api_manual apitest", "QuestProgressEvent api_fire null 0 1/2",
                "QuestProgressEvent api_custom null 0 3/3", "QuestCompleteEvent api_custom apitest"), events);

        // Only api_custom finished, so the lifetime count rises by exactly one.
        assertEquals(ever + 1, api.completedEver(ann.getUniqueId()));
        // Once the player is offline, answers come from stored data. The completion remains, while
        // progressOf gives 0.0 for the unfinished quest.
        test.server.quit(ann);
        test.settle();
        assertTrue(api.hasCompleted(ann.getUniqueId(), "api_custom"));
        assertFalse(api.hasCompleted(ann.getUniqueId(), "api_fire"));
        assertEquals(0.0, api.progressOf(ann.getUniqueId(), "api_fire"));
        // reset wipes completed quests too, not only progress.
        api.reset(ann.getUniqueId());
        test.settle();
        assertFalse(api.hasCompleted(ann.getUniqueId(), "api_custom"));
    }

    @Test
    void registeredObjectiveTypeIsPushedWithFireNamed() throws Exception {
        // A second registration under the trimmed, lower-cased id is refused, so the id is
        // normalised before the duplicate check.
        assertTrue(api.registerObjectiveType(" Shop_Deposit ", "bogus", "", null));
        assertFalse(api.registerObjectiveType("shop_deposit", "NAME", "coins", "shop"));
        TestServer.file(folder, "quests/shop.yml", "group:\n  id: shop\n  period: NEVER\nquests:\n"
                + "  api_shop:\n    objectives: [\"shop_deposit bank 4\"]\n");
        // The new group is read only on reload.
        test.console("sqa reload");
        StandInPlayer sam = test.join("Sam");
        // Only the bank target matches the objective, so two of four units count, giving 0.5.
        api.fireNamed(sam, "shop_deposit", 2, "bank");
        api.fireNamed(sam, "shop_deposit", 2, "market");
        test.settle();
        assertEquals(0.5, api.progressOf(sam.getUniqueId(), "api_shop"));
        // Deleting the file and reloading brings the quest set back to what the class started
        // with.
        new File(folder, "plugins/ShadowQuests/quests/shop.yml").delete();
        test.console("sqa reload");
    }

    @Test
    void aMonthAndAYearEndWhenTheirCycleKeyChanges() {
        // For both periods, a morning on the last day of a year and an early hour of the next day
        // before the 5:00 reset both fall in the cycle that ends at 5:00 on the first day of the
        // new year.
        for (String period : List.of("MONTHLY", "YEARLY")) {
            for (LocalDateTime now : List.of(LocalDateTime.of(2026, 12, 31, 6, 0), LocalDateTime.of(2027, 1, 1, 4, 0))) {
                assertEquals(LocalDateTime.of(2027, 1, 1, 5, 0), TimeUtil.cycleEnd(period, now, LocalTime.of(5, 0), null));
            }
        }
    }

    @Test
    void placeholdersAnswerThroughPlaceholderApi() {
        // The expansion must register even though PlaceholderAPI appears only after the plug-in
        // has started.
        JavaPlugin placeholderApi = test.server.loadStandIns(null, "PlaceholderAPI").get(0);
        StandInPlayer pia = test.join("Pia");
        test.tick(45);
        // Baseline before any progress: the active, completed and claimable counts, and whether
        // api_custom is done.
        String[] was = papi(pia, "%shadowquests_active% %shadowquests_completed% %shadowquests_claimable% "
                + "%shadowquests_done_api_custom%").split(" ");
        // The active placeholder equals the digits in the first line of sq list, which is its
        // header count.
        assertEquals(test.run(pia, "sq list").get(0).replaceAll("\\D", ""), was[0]);
        assertEquals("0 no", was[2] + " " + was[3]);
        api.fire(pia, "anvil_use", 1);
        api.custom(pia, "token", 3);
        test.settle();
        // After one of two anvil uses and a finished api_custom: progress 50, one more completion,
        // one quest to claim, and done is yes.
        assertEquals("50 " + (Integer.parseInt(was[1]) + 1) + " 1 yes", papi(pia, "%shadowquests_progress_api_fire% "
                + "%shadowquests_completed% %shadowquests_claimable% %shadowquests_done_api_custom%"));
        assertTrue(papi(pia, "%shadowquests_reset_daily%").matches("\\d.*"));
        // An unknown placeholder comes back unchanged.
        assertEquals("%shadowquests_nope%", papi(pia, "%shadowquests_nope%"));
        // Without a player, total still answers but active resolves to an empty string, which
        // leaves the trailing space.
        assertEquals(api.questIds().size() + " ", papi(null, "%shadowquests_total% %shadowquests_active%"));
        // Disabling and re-enabling PlaceholderAPI checks that the expansion registers again.
        test.server.disable(placeholderApi);
        test.server.enable(placeholderApi);
        assertEquals(String.valueOf(api.questIds().size()), papi(null, "%shadowquests_total%"));
        test.server.quit(pia);
        test.settle();
        // done answers from stored data for an offline player.
        assertEquals("yes no", papi(test.server.getOfflinePlayer(pia.getUniqueId()),
                "%shadowquests_done_api_custom% %shadowquests_done_api_fire%"));
    }
}
