/*
 * Before start, writes a user config.yml and an older shipped copy so the porter's merge can be
 * checked. Also writes a quest needing 12500 custom fmt units, a quest file that does not parse,
 * and a partial German language file. join() sets the client locale and pushes 3.125k, a quarter
 * of the goal, so list and info show 25%. The tests then read the ported files and the output in
 * US, Italian and German locales.
 */
package net.lorletix.quests.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.lorletix.quests.TestServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** A user's config.yml brought forward, settings read with defaults and bounds, and the language each player reads. */
class ConfigAndMessagesTest {

    @TempDir
    static File folder;
    static TestServer test;

    @BeforeAll
    static void start() {
        // Under .defaults, the previous shipped config has complete-sound none, and the user has
        // the same value. The porter therefore replaces it with the current default, while length
        // 999 and the custom bar marks, which differ from any default, are kept.
        TestServer.file(folder, ".defaults/config.yml", "messages:\n  complete-sound: none\n  bar:\n    length: 30\n");
        TestServer.file(folder, "config.yml", "# my own settings\nmessages:\n  complete-sound: none\n"
                + "  bar:\n    length: 999\n    full: \"#\"\n    empty: \"-\"\n");
        TestServer.file(folder, "quests/t.yml", "group:\n  id: t\n  period: NEVER\nquests:\n  fmt:\n"
                + "    display: \"<green>Format\"\n    objectives: [\"custom fmt 12500\"]\n");
        // An unclosed flow sequence, so the file cannot be parsed.
        TestServer.file(folder, "quests/broken.yml", "quests: [unclosed\n");
        // Overrides only a few keys; language-list is sent to the action bar instead of chat.
        TestServer.file(folder, "lang/de_DE.yml", "meta:\n  locale: de_DE\n"
                + "quest:\n  list-header: \"<gold>Deine Quests (<count>):\"\n"
                + "command:\n  language-list:\n    text: \"Sprachen: <languages>\"\n    channel: ACTION_BAR\n");
        test = TestServer.start(folder);
    }

    @AfterAll
    static void stop() {
        test.close();
    }

    private static String run(StandInPlayer player, String line) {
        return String.join("\n", test.run(player, line));
    }

    private static StandInPlayer join(String name, Locale locale) {
        StandInPlayer player = test.join(name);
        player.setLocale(locale);
        // 3.125k is read as 3125, a quarter of 12500.
        test.console("sqa progress " + name + " custom 3.125k fmt");
        return player;
    }

    @Test
    void porterAddsMissingKeysKeepsUserValuesAndReportsUnreadableFiles() throws Exception {
        Path data = test.dataFolder().toPath();
        String config = Files.readString(data.resolve("config.yml"));
        assertTrue(config.contains("# my own settings\nmessages:\n"), config);
        assertTrue(config.contains("    length: 999\n    full: \"#\"\n    empty: \"-\""), config);
        // Keys missing from the user file are added with their shipped values.
        assertTrue(config.contains("  announce-progress: true") && config.contains("\nlicense:\n"), config);
        assertTrue(config.contains("  complete-sound: \"entity.player.levelup 0.7 1.2\""), config);
        // .defaults is overwritten with the jar's config.yml, so the next start compares against
        // the current shipped values.
        try (InputStream shipped = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            assertEquals(new String(shipped.readAllBytes(), StandardCharsets.UTF_8),
                    Files.readString(data.resolve(".defaults/config.yml")));
        }
        // PORTING.txt lists each added key with + and each changed value with ~.
        String report = Files.readString(data.resolve("PORTING.txt"));
        assertTrue(report.contains("config.yml\n") && report.contains("+ license (a section of")
                && report.contains("+ messages.announce-progress = true")
                && report.contains("~ messages.complete-sound: none -> entity.player.levelup 0.7 1.2 (the old"), report);
        assertTrue(test.server.log().stream().anyMatch(line -> line.contains(
                "quests/broken.yml does not parse and is read as empty")));
    }

    @Test
    void listShowsPercentAndClampedBarAndInfoFormatsNumbers() {
        StandInPlayer cleo = join("Cleo", Locale.US);
        // A length of 999 is clamped to 60; at 25% that gives 15 full and 45 empty marks.
        assertTrue(run(cleo, "sq list").contains("Format (fmt) " + "#".repeat(15) + "-".repeat(45)
                + " 25% — In progress"));
        String info = run(cleo, "sq info fmt");
        // The US locale groups thousands with commas.
        assertTrue(info.contains("3,125") && info.contains("12,500")
                && info.contains("/shadowquests start fmt"), info);
    }

    @Test
    void languageFollowsClientLocaleFallsBackAndCanBeForced() {
        StandInPlayer luca = join("Luca", Locale.ITALY);
        String list = run(luca, "sq list");
        assertTrue(list.contains("Le tue quest attive") && list.contains("25% — In corso"), list);
        // Italian groups thousands with dots.
        assertTrue(run(luca, "sq info fmt").contains("12.500"));
        assertEquals(List.of("Language set to en_US."), test.run(luca, "sq lang en_US"));
        assertTrue(run(luca, "sq list").contains("Your active quests"));
        assertEquals(List.of("No language called xx. Available: de_DE, en_US, it_IT."),
                test.run(luca, "sq lang xx"));
        test.run(luca, "sq lang auto");
        assertTrue(run(luca, "sq list").contains("Le tue quest attive"));

        StandInPlayer hans = join("Hans", Locale.GERMANY);
        list = run(hans, "sq list");
        // The German file supplies the header, but the state text falls back to English because
        // that file lacks it.
        assertTrue(list.matches("(?s)Deine Quests \\(\\d+\\):.*25% — In progress.*"), list);
        assertTrue(run(hans, "sq info fmt").contains("3.125"));
        // The language list goes to the action bar, so the chat reply is empty.
        assertEquals(List.of(), test.run(hans, "sq lang"));
        assertTrue(hans.actionBars().contains("Sprachen: de_DE, en_US, it_IT"));
    }
}
