package net.lorletix.quests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** The plug-in starts in the stand-in server, serves a player, and keeps its data across a restart. */
class StartupTest {

    @TempDir
    File folder;

    @Test
    void startsServesAndKeepsClaimedStateAcrossRestart() {
        TestServer test = TestServer.start(folder);
        try {
            assertTrue(test.plugin.isEnabled());
            assertTrue(new File(test.dataFolder(), "license.yml").isFile());
            assertTrue(new File(test.dataFolder(), "data/quests.mv.db").isFile());
            assertTrue(test.server.log().stream().anyMatch(line -> line.contains("Quests     35 in 9 groups")));
            assertTrue(test.server.log().stream().noneMatch(line -> line.startsWith("WARNING") || line.startsWith("SEVERE")),
                    () -> String.join("\n", test.server.log()));

            StandInPlayer steve = test.join("Steve");
            assertTrue(String.join("\n", test.run(steve, "sq list")).contains("Stretch your legs (tutorial_walk)"));
            test.run(steve, "sq");
            assertTrue(steve.describeOpenMenu().contains("Stretch your legs"));
            steve.closeInventory();

            test.console("sqa complete Steve tutorial_walk");
            List<String> claim = test.run(steve, "sq claim tutorial_walk");
            assertTrue(String.join("\n", claim).contains("Rewards of Stretch your legs claimed!"), claim::toString);
            assertTrue(steve.getInventory().contains(Material.BREAD));
            assertEquals(8, count(steve, Material.BREAD));
        } finally {
            test.close();
        }

        TestServer again = TestServer.start(folder);
        try {
            StandInPlayer steve = again.join("Steve");
            assertTrue(again.api().hasCompleted(steve.getUniqueId(), "tutorial_walk"));
            assertTrue(String.join("\n", again.run(steve, "sq claim tutorial_walk")).contains("already claimed"));
        } finally {
            again.close();
        }
    }

    private static int count(StandInPlayer player, Material material) {
        int total = 0;
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            if (stack != null && stack.getType() == material) total += stack.getAmount();
        }
        return total;
    }
}
