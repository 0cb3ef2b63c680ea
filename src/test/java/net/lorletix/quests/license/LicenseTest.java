/*
 * Checks the /sq license command against a local licence server that refuses every key and order,
 * the order in which a key is looked up, and what the Free edition holds back. One server, one
 * licence server and one operator player are shared by all tests, started in start() and closed in
 * stop(). Any test that edits license.yml, the system property or the suite file therefore
 * restores it in a finally block and runs a refresh. The quest counts rely on start() adding six
 * quests to the bundled ones.
 */
package net.lorletix.quests.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.lorletix.quests.TestServer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.LicenseServer;
import standin.StandInPlayer;

/** /sq license against the refusing licence-server stand-in, the key lookup order and the Free limits. */
class LicenseTest {

    @TempDir
    static File folder;
    static LicenseServer lic;
    static TestServer test;
    static StandInPlayer ada;

    @BeforeAll
    static void start() {
        lic = LicenseServer.start(0);
        // The URL is built from lic.port() rather than a fixed number, so it points wherever the
        // licence server listens. MySQL is switched on so the last test can show the Free edition
        // ignoring it.
        TestServer.file(folder, "config.yml", "license:\n  server: \"http://"
                + InetAddress.getLoopbackAddress().getHostAddress() + ":" + lic.port()
                + "\"\nstorage:\n  mysql:\n    enabled: true\n");
        // Six extra quests, zz_1 to zz_6, push the total one past the Free ceiling of 40. The last
        // test sees 40 loaded with zz_6 dropped, which makes the bundled quests 35.
        StringBuilder extra = new StringBuilder("group:\n  id: extra\n  period: NEVER\nquests:\n");
        for (int i = 1; i <= 6; i++) extra.append("  zz_").append(i).append(":\n    objectives: [\"anvil_use 1\"]\n");
        TestServer.file(folder, "quests/zz.yml", extra.toString());
        test = TestServer.start(folder);
        ada = test.join("Ada");
        // Ada is an operator so she can run and tab-complete the licence command; Bob, who joins
        // later, is refused.
        ada.setOp(true);
    }

    @AfterAll
    static void stop() {
        test.close();
        lic.stop();
    }

    /**
     * Joins every console reply line into one string so the tests can search it with contains or a
     * regex.
     */
    private static String status() {
        return String.join("\n", test.console("sq license"));
    }

    private static boolean logged(String text) {
        return test.server.log().stream().anyMatch(line -> line.contains(text));
    }

    private static Path licenseYml() {
        return test.dataFolder().toPath().resolve("license.yml");
    }

    @Test
    void statusShowsFreeEditionToStaffOnly() {
        String status = status();
        assertTrue(status.contains("Edition: Free (no licence) — No licence key is set."), status);
        assertTrue(status.contains("Licence: none (Free edition)"), status);
        assertTrue(status.contains("Key: -"), status);
        // The fingerprint is four groups of four upper-case hexadecimal digits joined by hyphens;
        // (?s) lets .* run across the joined lines.
        assertTrue(status.matches("(?s).*Server fingerprint: [0-9A-F]{4}(-[0-9A-F]{4}){3}.*"), status);
        assertTrue(status.contains("Quests: 40 · automatic cycles: no · MySQL: no · network sync: no"), status);
        assertTrue(test.server.complete(ada, "sq ").contains("license"));

        StandInPlayer bob = test.join("Bob");
        assertEquals(List.of("You do not have permission to do this (shadowquests.admin.license)."),
                test.run(bob, "sq license"));
        assertFalse(test.server.complete(bob, "sq ").contains("license"));
    }

    @Test
    void activationAndClaimReportRefusalAndUnreachableServer() throws Exception {
        // A refused key must leave license.yml exactly as it was, so its text is kept for
        // comparison and for the finally block.
        String before = Files.readString(licenseYml());
        assertEquals(List.of("The key was not accepted: The licence server does not know this key."),
                test.console("sq license activate \"ABCD.EFGH1234 ijkl5678\""));
        assertEquals(before, Files.readString(licenseYml()));
        assertTrue(status().contains("Edition: Free (no licence)"));
        // Without an argument only the usage line comes back, and a malformed key gets its own
        // reason for refusal.
        assertEquals(List.of("Usage: /shadowquests license activate <key>"), test.console("sq license activate"));
        assertEquals(List.of("The key was not accepted: That is not a licence key: check it was copied whole."),
                test.console("sq license activate not-a-key!"));
        assertEquals(List.of("Asking the licence server about order ORDER-1…",
                "No licence for this code: The licence server knows no order with this code."),
                test.console("sq license claim ORDER-1"));

        // From here on the licence server is down, so activation and refresh must report it as
        // unreachable.
        lic.stop();
        assertEquals(List.of("The key was not accepted: The licence server could not be reached. Try again later."),
                test.console("sq license activate ABCD.EFGH1234ijkl5678"));
        // The replace takes effect only if license.yml holds the line key: "" exactly. The key
        // goes straight into the file, so refresh has to verify it against the stopped server.
        Files.writeString(licenseYml(), before.replace("key: \"\"", "key: \"ABCD.EFGH1234ijkl5678\""));
        try {
            test.console("sq license refresh");
            String status = status();
            assertTrue(status.contains("Edition: Free (not verified) — The licence server could not be reached."), status);
            // Only the first and last four characters are shown: ABCD.EFGH1234ijkl5678 has 21
            // characters, so 13 asterisks replace the middle.
            assertTrue(status.contains("Key: ABCD*************5678"), status);
        } finally {
            Files.writeString(licenseYml(), before);
            test.console("sq license refresh");
        }
    }

    @Test
    void keyIsLookedUpInPropertyThenLicenseYmlThenSuiteFile() throws Exception {
        // All three sources hold a key at once and are removed one by one: the property wins, then
        // license.yml, then licenses.yml under plugins/ShadowControl.
        String before = Files.readString(licenseYml());
        Path suite = folder.toPath().resolve("plugins/ShadowControl/licenses.yml");
        Files.createDirectories(suite.getParent());
        Files.writeString(suite, "shadowquests: \"SUIT.000000000000003\"\n");
        Files.writeString(licenseYml(), before.replace("key: \"\"", "key: \"FILE.000000000000002\""));
        // The previous property value is kept so the finally block puts it back rather than
        // leaving it cleared for the rest of the JVM.
        String property = System.getProperty("shadowquests.license");
        System.setProperty("shadowquests.license", "PROP.000000000000001");
        try {
            assertEquals(List.of("Licence checked again. Edition: Free."), test.console("sq license refresh"));
            // PROP.000000000000001 has 20 characters, so 12 asterisks hide all but the first and
            // last four.
            assertTrue(status().contains("Key: PROP************0001"));
            System.clearProperty("shadowquests.license");
            test.console("sq license refresh");
            assertTrue(status().contains("Key: FILE************0002"));
            Files.writeString(licenseYml(), before);
            test.console("sq license refresh");
            assertTrue(status().contains("Key: SUIT************0003"));
        } finally {
            if (property == null) System.clearProperty("shadowquests.license");
            else System.setProperty("shadowquests.license", property);
            Files.writeString(licenseYml(), before);
            Files.delete(suite);
            test.console("sq license refresh");
        }
        assertTrue(status().contains("Key: -"));
    }

    @Test
    void freeEditionCapsQuestsUsesLocalFileAndKeepsOneCycle() throws Exception {
        List<String> ids = test.api().questIds();
        assertEquals(40, ids.size());
        // The sixth extra quest is the one left out, yet zz.yml on disk still lists it: the
        // ceiling limits loading, not the file.
        assertTrue(ids.contains("zz_5") && !ids.contains("zz_6"));
        assertTrue(Files.readString(test.dataFolder().toPath().resolve("quests/zz.yml")).contains("zz_6"));
        assertTrue(logged("[free] 1 quests beyond the ceiling of 40 were not loaded"));
        assertTrue(logged("[free] MySQL is a Premium feature: this start uses the local file"));
        // The config file still says MySQL is enabled; the Free edition ignores the setting
        // without rewriting it.
        assertTrue(YamlConfiguration.loadConfiguration(new File(test.dataFolder(), "config.yml"))
                .getBoolean("storage.mysql.enabled"));

        String info = String.join("\n", test.console("sqa info"));
        assertTrue(info.contains("Quests: 40 in 10 groups (1 beyond the Free limit)"), info);
        assertTrue(info.contains("Storage: local file"), info);
        assertTrue(info.contains("Cycles: off (Free edition)"), info);
        assertTrue(String.join("\n", test.console("sqa check")).contains(
                "Group daily repeats (DAILY), but automatic cycles are a Premium feature: it keeps its first cycle."));
        // Exactly one row with cycle 'once' for Ada's daily pool shows the daily group kept its
        // first cycle.
        assertEquals(1, test.core().database().count("SELECT COUNT(*) FROM sq_active WHERE uuid = ? AND pool = 'daily'"
                + " AND cycle = 'once'", ada.getUniqueId().toString()));
    }
}
