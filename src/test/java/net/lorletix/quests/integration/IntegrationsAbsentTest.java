/*
 * Starts the quest plug-in with none of its integrated plug-ins loaded and checks that sqa info
 * reports each one as missing. A claim must still succeed with its plain item rewards while the
 * others are skipped with a warning in the log. It then loads those plug-ins late and, after a
 * settle, expects them to be detected, and also expects the economy to be reported missing again
 * once it is disabled. One server runs the whole scenario in order, since each step relies on the
 * state the previous step left.
 */
package net.lorletix.quests.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import net.lorletix.quests.TestServer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.plugins.essentials.EssentialsStandIn;
import standin.plugins.vault.VaultStandIn;

/** Without the other plug-ins the jobs degrade and say so; plug-ins enabled later are picked up. */
class IntegrationsAbsentTest {

    @TempDir
    File folder;

    @Test
    void absentIntegrationsAreReportedAndLateOnesDetected() {
        // t_plain mixes rewards that need another plug-in with BREAD 2 and a conditional COOKIE;
        // t_paid holds only money, claimed once an economy exists.
        TestServer.file(folder, "quests/a-tint.yml", """
                config-version: 1
                group: {id: tint, display: Tint, period: NEVER, size: all, icon: STONE}
                quests:
                  t_plain:
                    objectives: ["custom a 1"]
                    rewards: ["money: 40", "pass: 10", "script: set a b", "crate: gold 1", "permission: x.y",
                              "item: shadow:ruby 2", "BREAD 2", {item: COOKIE, conditions: ["scmd: false"]}]
                  t_paid:
                    objectives: ["custom b 1"]
                    rewards: ["money: 40"]
                """);
        TestServer test = TestServer.start(folder);
        try {
            String info = String.join("\n", test.console("sqa info"));
            for (String absent : List.of("Economy: not installed", "permissions: not installed",
                    "regions: not installed", "Crates: not installed", "skyblock: not installed",
                    "battle pass: not installed", "ShadowCommand: not installed", "items: none", "mobs: none",
                    "NPCs: ShadowEssentials missing")) {
                assertTrue(info.contains(absent), absent + " in\n" + info);
            }
            StandInPlayer solo = test.join("Solo");
            test.console("sqa complete Solo t_plain");
            String claim = String.join("\n", test.run(solo, "sq claim t_plain"));
            // The claim must report success and contain no SQ- text even though most of its
            // rewards cannot be given.
            assertTrue(claim.contains("claimed") && !claim.contains("SQ-"), claim);
            assertEquals(2, IntegrationsTest.amount(solo, Material.BREAD));
            // The cookie is given even though its scmd condition cannot be checked without the
            // script plug-in.
            assertEquals(1, IntegrationsTest.amount(solo, Material.COOKIE));
            assertEquals(2, IntegrationsTest.amount(solo, Material.PAPER));
            String log = String.join("\n", test.server.log());
            for (String warned : List.of("[economy] no economy installed", "[battlepass] ShadowBattlePass is not",
                    "[scmd] ShadowCommand is not installed", "[crate] no crate plugin found",
                    "[permissions] no permission manager found", "[item] the item 'shadow:ruby'")) {
                assertTrue(log.contains(warned), warned);
            }

            // Loads the named plug-ins while the quest plug-in is already running; settle lets
            // their enabling be noticed.
            test.server.loadStandIns(null, "Vault", "ShadowRegions", "ShadowSkyBlock", "ShadowCrazyChest",
                    "ShadowBattlePass", "ShadowCommand", "ShadowCustomizer", "MythicMobs", "ShadowEssentials",
                    "ShadowPermissions");
            test.settle();
            info = String.join("\n", test.console("sqa info"));
            for (String present : List.of("Economy: Vault", "permissions: ShadowPermissions",
                    "regions: ShadowRegions", "Crates: ShadowCrazyChest", "skyblock: ShadowSkyBlock",
                    "battle pass: ShadowBattlePass", "ShadowCommand: ShadowCommand", "items: ShadowCustomizer",
                    "mobs: MythicMobs, ShadowCustomizer", "NPCs: ShadowEssentials")) {
                assertTrue(info.contains(present), present + " in\n" + info);
            }
            EssentialsStandIn hub = (EssentialsStandIn) Bukkit.getPluginManager().getPlugin("ShadowEssentials");
            // Once the hub plug-in is present, it finds this plug-in's entry, so late detection
            // also registers with it.
            assertTrue(hub.core().suite().find("shadowquests").isPresent());

            test.console("sqa complete Solo t_paid");
            test.run(solo, "sq claim t_paid");
            VaultStandIn vault = (VaultStandIn) Bukkit.getPluginManager().getPlugin("Vault");
            // With an economy present, the same money reward now pays 40.
            assertEquals(40.0, vault.economy().balance(solo.getUniqueId()));

            // Disabling the economy is picked up on the next settle, and the quest plug-in keeps
            // running.
            test.server.disable(vault);
            test.settle();
            assertTrue(String.join("\n", test.console("sqa info")).contains("Economy: not installed"));
            assertTrue(test.plugin.isEnabled());
        } finally {
            test.close();
        }
    }
}
