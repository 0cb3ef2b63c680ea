/*
 * Runs one start-to-stop cycle: starts the plug-in in a fresh folder, checks its written files,
 * startup banner and a log free of warnings, lists quests for a joined player, then reads the stop
 * message after closing.
 */
package net.lorletix.quests;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** The plug-in starts whole in the stand-in server, assigns quests to a player who joins, and stops cleanly. */
class StartupTest {

    /**
     * JUnit gives each run a new empty folder, so the default files and database are created from
     * scratch.
     */
    @TempDir
    File folder;

    @Test
    void startsServesAPlayerAndStops() {
        TestServer test = TestServer.start(folder);
        try {
            assertTrue(test.plugin.isEnabled());
            assertTrue(new File(test.dataFolder(), "license.yml").isFile());
            assertTrue(new File(test.dataFolder(), "data/quests.mv.db").isFile());
            assertTrue(test.server.log().stream().anyMatch(line -> line.contains("Quests     35 in 9 groups")));
            // The message supplier joins the whole log, so a failure shows every line.
            assertTrue(test.server.log().stream().noneMatch(line -> line.startsWith("WARNING") || line.startsWith("SEVERE")),
                    () -> String.join("\n", test.server.log()));

            // join settles queued work, so quest assignment has finished before the command runs.
            StandInPlayer steve = test.join("Steve");
            // Joining assigns the quests of every group.
            assertTrue(String.join("\n", test.run(steve, "sq list")).contains("Your active quests (21):"));
        } finally {
            // In finally, so the server stops even when an assertion fails.
            test.close();
        }
        // Checked after close, because the stop message is only logged while the server stops.
        assertTrue(test.server.log().stream().anyMatch(line -> line.contains("ShadowQuests stopped cleanly.")));
    }
}
