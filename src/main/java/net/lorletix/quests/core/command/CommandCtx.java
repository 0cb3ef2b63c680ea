package net.lorletix.quests.core.command;

import java.util.List;
import java.util.Locale;

import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.core.text.NumberUtil;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * One invocation of a command: who sent it, its words (index 0 = first word after the label)
 * and helpers to answer. Helpers that validate an argument stop the command themselves by
 * throwing the exception {@link #fail(String, Object...)} makes.
 */
public final class CommandCtx {

    private final QuestsCore core;
    private final CommandSender sender;
    private final List<String> args;

    CommandCtx(QuestsCore core, CommandSender sender, List<String> args) {
        this.core = core;
        this.sender = sender;
        this.args = List.copyOf(args);
    }

    public CommandSender sender() {
        return sender;
    }

    /** The sender as a player; anyone else is told the action needs a player and the command stops. */
    public Player player() {
        if (sender instanceof Player player) {
            return player;
        }
        throw fail("command.players-only");
    }

    /** The sender as a player, or null for the console and other senders. */
    public Player playerOrNull() {
        return sender instanceof Player player ? player : null;
    }

    /** Word {@code i}, or null when there is none. */
    public String str(int i) {
        return has(i) ? args.get(i) : null;
    }

    /** Word {@code i}, or {@code def} when there is none. */
    public String str(int i, String def) {
        return has(i) ? args.get(i) : def;
    }

    /** Word {@code i} in lower case, or {@code def} (as given) when there is none. */
    public String lower(int i, String def) {
        return has(i) ? args.get(i).toLowerCase(Locale.ROOT) : def;
    }

    public boolean has(int i) {
        return i >= 0 && i < args.size();
    }

    /** Words {@code i} to the end joined by single spaces, or null when there is no word {@code i}. */
    public String rest(int i) {
        return has(i) ? String.join(" ", args.subList(i, args.size())) : null;
    }

    /** Word {@code i} as a positive amount ({@code 5}, {@code 1k}, ...); anything else stops the command. */
    public long amount(int i) {
        String text = str(i);
        if (text == null) {
            throw fail("command.amount-missing");
        }
        Long value = NumberUtil.parseAmount(text, null);
        if (value == null || value <= 0) {
            throw fail("common.invalid-number", "value", text);
        }
        return value;
    }

    /** The online player named by word {@code i}; a missing or offline name stops the command. */
    public Player onlinePlayer(int i) {
        String name = str(i);
        if (name == null) {
            throw fail("command.player-missing");
        }
        Player player = Bukkit.getPlayerExact(name);
        if (player == null) {
            throw fail("command.player-offline", "player", name);
        }
        return player;
    }

    /**
     * The player named by word {@code i}, online or not. A name this server never saw stops the
     * command.
     */
    public OfflinePlayer anyPlayer(int i) {
        String name = str(i);
        if (name == null) {
            throw fail("command.player-missing");
        }
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return online;
        }
        OfflinePlayer known = Bukkit.getOfflinePlayerIfCached(name);
        if (known == null) {
            throw fail("command.player-unknown", "player", name);
        }
        return known;
    }

    /** Sends the lang entry {@code key} to the sender, with name/value placeholder pairs. */
    public void msg(String key, Object... pairs) {
        core.messages().send(sender, key, pairs);
    }

    /** Sends an already written MiniMessage line to the sender. */
    public void raw(String text) {
        core.messages().sendRaw(sender, text);
    }

    /** Stops the command unless the sender has {@code node}. */
    public void require(String node) {
        if (!permission(node)) {
            throw fail("command.no-permission", "permission", node);
        }
    }

    public boolean permission(String node) {
        return sender.hasPermission(node);
    }

    /**
     * An exception to throw that stops the command and shows the lang entry {@code key} to the
     * sender: {@code throw ctx.fail("quest.unknown", "id", id);}
     */
    public RuntimeException fail(String key, Object... pairs) {
        return new Failure(key, pairs);
    }

    /** Carries the message of a command that stopped on purpose; caught by {@link ShadowCommand}. */
    static final class Failure extends RuntimeException {

        private static final long serialVersionUID = 1L;

        private final String key;
        private final transient Object[] pairs;

        Failure(String key, Object[] pairs) {
            // No stack trace: this is an answer to the sender, not an error.
            super(key, null, false, false);
            this.key = key;
            this.pairs = pairs == null ? new Object[0] : pairs.clone();
        }

        String key() {
            return key;
        }

        Object[] pairs() {
            return pairs.clone();
        }
    }
}
