/*
 * Starts a test server in a JUnit temporary folder and checks three things. Progress, claims and
 * completions read back after a restart. An unreadable database file is set aside and replaced,
 * while a locked one makes the start fail and is left in place. The metrics wrapper registers its
 * two charts only when metrics are enabled. The metrics checks reach private fields by reflection
 * through the two helpers at the end, and the test restores the bStats relocate-check system
 * property afterwards.
 */
package net.lorletix.quests.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import net.lorletix.quests.TestServer;

import org.bstats.charts.CustomChart;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** The local database across a restart and when it cannot be read, and the bStats wrapper. */
class StorageAndMetricsTest {

    @TempDir
    File folder;

    @Test
    void progressClaimsAndParkedQuestsSurviveRestart() {
        TestServer test = TestServer.start(folder);
        try {
            StandInPlayer dan = test.join("Dan");
            // The 50 set here is expected to read back as 25% for tutorial_walk once the server
            // has restarted.
            test.console("sqa progress Dan distance_walk 50");
            test.console("sqa complete Dan tutorial_tools");
            test.run(dan, "sq claim tutorial_tools");
            // restart returns a new server object, which is why both the server and the player
            // variable are reassigned and the player joins again before use.
            test = test.restart();
            dan = test.join("Dan");
            String list = String.join("\n", test.run(dan, "sq list"));
            // Both expected lines carry a bar of exactly 20 '|' characters, at 25% and at 100%
            // alike; only the percentage and the state text differ.
            assertTrue(list.contains("(tutorial_walk) " + "|".repeat(20) + " 25% — In progress"), list);
            assertTrue(list.contains("(tutorial_tools) " + "|".repeat(20) + " 100% — Rewards claimed"), list);
            assertTrue(test.api().hasCompleted(dan.getUniqueId(), "tutorial_tools"));
            assertFalse(test.api().hasCompleted(dan.getUniqueId(), "tutorial_guide"));
        } finally {
            test.close();
        }
    }

    @Test
    void unreadableDatabaseIsSetAsideAndANewOneMade() throws Exception {
        // Plain text under the database's file name, which the local H2 store cannot open as a
        // database.
        TestServer.file(folder, "data/quests.mv.db", "not a database");
        // A 250 ms pool connection timeout bounds how long each failing attempt to open the
        // database can wait.
        TestServer.file(folder, "config.yml", "storage:\n  pool:\n    connection-timeout-ms: 250\n");
        TestServer test = TestServer.start(folder);
        try {
            File data = new File(test.dataFolder(), "data");
            // The bytes of the bad file must survive unchanged under the set-aside name.
            assertEquals("not a database", Files.readString(new File(data, "quests.illeggibile.mv.db").toPath()));
            assertTrue(test.server.log().stream().anyMatch(l -> l.contains(
                    "It has been set aside as quests.illeggibile.mv.db and a new one was created")));
            StandInPlayer eve = test.join("Eve");
            test.console("sqa complete Eve tutorial_walk");
            // Completing a quest after the recovery and restarting shows that the newly created
            // database keeps data.
            test = test.restart();
            assertTrue(test.api().hasCompleted(eve.getUniqueId(), "tutorial_walk"));
            // Closing first lets the plug-in release the database file before this JVM locks it.
            test.close();
            // A file that another process holds open is not damaged: the start fails and it stays.
            File db = new File(data, "quests.mv.db");
            // FileChannel.lock takes an exclusive lock that stands for another process holding the
            // file; while it is held, a fresh start must leave the plug-in disabled.
            try (FileChannel channel = FileChannel.open(db.toPath(), StandardOpenOption.WRITE);
                 FileLock lock = channel.lock()) {
                test = TestServer.start(folder);
                assertFalse(test.plugin.isEnabled());
            }
            assertTrue(db.isFile());
            // No second set-aside copy with the -2 suffix may appear, so a file that is merely
            // locked is not treated as unreadable.
            assertFalse(new File(data, "quests.illeggibile-2.mv.db").exists());
        } finally {
            // Closes whichever server was started last, including the one that failed to enable.
            test.close();
        }
    }

    @Test
    void metricsStartWithEditionAndStorageChartsOnlyWhenEnabled() throws Exception {
        // The previous value is kept so the finally block can put it back, or clear the property
        // if it was unset; setting it to false stops bStats from rejecting its unrelocated
        // package.
        String check = System.getProperty("bstats.relocatecheck");
        System.setProperty("bstats.relocatecheck", "false");
        File off = new File(folder, "off");
        // A separate server folder whose config turns metrics off.
        TestServer.file(off, "config.yml", "metrics:\n  enabled: false\n");
        try {
            TestServer test = TestServer.start(off);
            // With metrics off, running() must be false and the wrapper holds no bStats instance.
            assertEquals(null, metrics(test, false));
            test.close();
            // The bStats config file is still written here, but without a serverUuid.
            assertFalse(Files.readString(new File(off, "plugins/bStats/config.yml").toPath()).contains("serverUuid"));

            test = TestServer.start(folder);
            List<String> charts = new ArrayList<>();
            try {
                // Reads bStats internals: the Metrics object's metricsBase field and then its
                // customCharts collection.
                for (Object chart : (Iterable<?>) field(field(metrics(test, true), "metricsBase"), "customCharts")) {
                    // getRequestJsonObject renders each chart as the JSON bStats would send, here
                    // with an empty error handler and error logging off.
                    charts.add(((CustomChart) chart).getRequestJsonObject((m, e) -> { }, false).toString());
                }
            } finally {
                test.close();
            }
            // Sorting by natural order makes the comparison independent of the order in which the
            // charts were added.
            charts.sort(null);
            assertEquals(List.of("{\"chartId\":\"edition\",\"data\":{\"value\":\"free\"}}",
                    "{\"chartId\":\"storage\",\"data\":{\"value\":\"local H2\"}}"), charts);
            String bstats = Files.readString(new File(folder, "plugins/bStats/config.yml").toPath());
            assertTrue(bstats.contains("serverUuid") && bstats.contains("enabled: false"), bstats);
        } finally {
            if (check == null) System.clearProperty("bstats.relocatecheck");
            else System.setProperty("bstats.relocatecheck", check);
        }
    }

    /** The running bStats instance of the plug-in's metrics wrapper, or null. */
    private static Object metrics(TestServer test, boolean wanted) throws ReflectiveOperationException {
        // Reads the plug-in's private metrics field, checks its running() result against wanted,
        // then returns the private official field, which is null when metrics are off.
        Object wrapper = field(test.plugin, "metrics");
        assertEquals(wanted, wrapper.getClass().getMethod("running").invoke(wrapper));
        return field(wrapper, "official");
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField searches only the runtime class itself, so a field declared in a
        // superclass would throw NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
