/*
 * Checks the rules shared by every command, on one server with the shipped content. Each label and
 * alias must reach its handler, and permissions gate both running and tab completion. Argument
 * errors stop a command with a reason, and a yes/no prompt accepts one answer, only from the
 * sender who was asked. join() lets 80 ticks pass and clears output. run() joins the reply lines,
 * and complete() asks the server for completions as a given sender.
 */
package net.lorletix.quests.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import net.lorletix.quests.TestServer;

import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** Rules under every command: labels, permissions, argument errors, tab completion, yes/no prompts. */
class CommandRulesTest {

    static final String REFUSED = "I'm sorry, but you do not have permission to perform this command.";
    static final String EXPIRED = "This button has expired or was already used.";

    @TempDir
    static File folder;
    static TestServer test;
    static CommandSender console;

    @BeforeAll
    static void start() {
        test = TestServer.start(folder);
        console = test.server.getConsoleSender();
    }

    @AfterAll
    static void stop() {
        test.close();
    }

    static StandInPlayer join(String name) {
        StandInPlayer player = test.join(name);
        test.tick(80);
        player.clearOutput();
        return player;
    }

    static String run(CommandSender sender, String line) {
        return String.join("\n", test.run(sender, line));
    }

    static List<String> complete(CommandSender sender, String line) {
        return test.server.complete(sender, line);
    }

    @Test
    void everyLabelAndAliasIsObtainedAndReachesItsCommand() {
        // Completing an empty line lists every registered label, so all seven labels and aliases
        // must be registered.
        assertTrue(complete(console, "").containsAll(
                List.of("shadowquests", "quest", "sq", "sqadmin", "sqa", "questadmin", "sqanswer")));
        StandInPlayer reg = join("Reg");
        // Each alias must give exactly the same help text as its main label.
        String help = run(reg, "shadowquests help");
        assertTrue(help.startsWith("Quests — commands"), help);
        assertEquals(help, run(reg, "quest help"));
        assertEquals(help, run(reg, "sq help"));
        String admin = run(console, "sqadmin");
        assertTrue(admin.startsWith("ShadowQuests — staff commands"), admin);
        assertEquals(admin, run(console, "sqa"));
        assertEquals(admin, run(console, "questadmin"));
    }

    @Test
    void commandsRefuseSendersWithoutTheirPermission() {
        StandInPlayer perm = join("Perm");
        // Without permission the command is refused and completion offers nothing. Adding
        // shadowquests.admin lets sqa run, and denying shadowquests.use blocks even the player's
        // sq list.
        assertEquals(REFUSED, run(perm, "sqa"));
        assertEquals(List.of(), complete(perm, "sqa "));
        perm.addPermission("shadowquests.admin");
        assertTrue(run(perm, "sqa").startsWith("ShadowQuests — staff commands"));
        perm.setPermission("shadowquests.use", false);
        assertEquals(REFUSED, run(perm, "sq list"));
    }

    @Test
    void badArgumentsStopTheCommandWithTheirReason() {
        StandInPlayer arg = join("Arg");
        // Gone has played but left, so give reports them as not online while reset still finds
        // them.
        test.server.quit(join("Gone"));
        // Each case pairs a console command with its exact reply. The console is refused
        // player-only actions, amounts must be positive numbers, and checks run argument by
        // argument.
        String[][] cases = {
            {"sq list", "Only players can use this."},
            {"sqa editor", "Only players can use this."},
            {"sqa give", "Give a player name."},
            {"sqa give Nobody tutorial_walk", "Nobody is not online."},
            {"sqa give Gone tutorial_walk", "Gone is not online."},
            {"sqa reset Nobody", "No player called Nobody has played on this server."},
            {"sqa give Arg", "Give a quest id. /sqadmin quests lists them."},
            {"sqa complete Arg nope", "No quest called nope."},
            {"sqa progress Arg chat_message", "Give an amount, for example 1, 10 or 5k."},
            {"sqa progress Arg chat_message x", "x is not a valid number."},
            {"sqa progress Arg chat_message 0", "0 is not a valid number."},
            {"sqa progress Arg nosuch 1", "No objective type called nosuch. See /sqadmin types."},
            {"sqa resetcycle", "Usage: /sqadmin resetcycle <group>"},
            {"sqa resetcycle nope", "No group called nope."},
        };
        // The command text doubles as the assertion message, so a failure names the case.
        for (String[] c : cases) {
            assertEquals(c[1], run(console, c[0]), c[0]);
        }
        assertTrue(run(console, "sqa reset Gone").startsWith("Wipe every quest of Gone"));
        // A player gets hints toward the next command instead of a bare error.
        assertEquals("Give a quest id, for example /shadowquests info <id>. Your quests: /shadowquests list.",
                run(arg, "sq info"));
        assertEquals("No quest called nope.", run(arg, "sq start nope"));
    }

    @Test
    void tabCompletionOffersOnlyMatchingCandidatesTheSenderMayUse() {
        StandInPlayer tab = join("Tab");
        // Matching ignores case and keeps the declared order; license is offered only with its
        // permission.
        assertEquals(List.of("list", "lang"), complete(tab, "sq l"));
        tab.addPermission("shadowquests.admin.license");
        assertEquals(List.of("list", "lang", "license"), complete(tab, "sq L"));
        assertEquals(List.of("miner_1"), complete(tab, "sq start min"));
        // The player is offered only the min quest they may start, while the console is offered
        // three.
        assertEquals(3, complete(console, "sq start min").size());
        assertEquals(List.of("en_US", "it_IT", "auto"), complete(tab, "sq lang "));
        // After the last argument nothing more is offered.
        assertEquals(List.of(), complete(tab, "sq info tutorial_walk "));
        assertEquals(List.of(), complete(tab, "sqa "));
        // The console completes online player names, objective type ids and, after an amount, item
        // targets.
        assertEquals(List.of("Tab"), complete(console, "sqa give T"));
        assertEquals(List.of("chat_message"), complete(console, "sqa progress Tab cha"));
        assertEquals(List.of("crafting_table"), complete(console, "sqa progress Tab item_craft 1 cr"));
    }

    @Test
    void aPromptIsAnsweredOnceAndOnlyByWhoWasAsked() {
        StandInPlayer ask = join("Ask");
        StandInPlayer other = join("Other");
        ask.addPermission("shadowquests.admin");
        // buttons() exposes the command text behind the [Yes] [No] buttons; the first is Yes.
        assertTrue(run(ask, "sqa reset Other").endsWith("[Yes] [No]"));
        String yes = ask.buttons().get(0);
        // Another player and the console get EXPIRED, and the asker's prompt stays open.
        assertEquals(EXPIRED, run(other, yes));
        assertEquals(EXPIRED, run(console, yes));
        // Any word other than yes counts as no, so maybe declines. The prompt is then used up, and
        // Yes expires too.
        assertEquals("Nothing was reset.", run(ask, yes.substring(0, yes.lastIndexOf(' ')) + " maybe"));
        assertEquals(EXPIRED, run(ask, yes));
        // Bare sqanswer prints nothing at all.
        assertEquals(List.of(), test.run(ask, "sqanswer"));
    }
}
