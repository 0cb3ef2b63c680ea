package net.lorletix.quests.core.prompt;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.core.text.Buttons;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Yes/no confirmations in chat. {@link #ask} sends the question and two buttons that run
 * {@code /sqanswer <token> yes|no}; the console, which cannot click, is told to type that same
 * command. {@link #answer} runs the matching callback once, and only for the sender who was
 * asked. A question expires after {@link #EXPIRY_MINUTES} minutes.
 */
public final class ChatPrompt {

    static final long EXPIRY_MINUTES = 2;
    private static final long EXPIRY_MS = TimeUnit.MINUTES.toMillis(EXPIRY_MINUTES);
    private static final String TOKEN_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final int TOKEN_LENGTH = 8;

    private final QuestsCore core;
    private final SecureRandom random = new SecureRandom();
    /** Token → the question waiting for its answer. */
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();

    /**
     * A question waiting for its answer.
     *
     * @param owner    who may answer: a player's UUID text, or {@code sender:<name>} for others
     * @param playerId the asked player's UUID, null for other senders (used by {@link #forget})
     */
    private record Pending(String owner, UUID playerId, Runnable yes, Runnable no, long expiresAt) {
    }

    /** Only keeps the core: the command registry is read when a question is asked. */
    public ChatPrompt(QuestsCore core) {
        this.core = core;
    }

    /**
     * Asks {@code who} the lang entry {@code key} (with name/value placeholder pairs) and waits
     * for a yes or a no. Exactly one of {@code yes}/{@code no} runs, on the thread the answer
     * command runs on; nothing runs if the question expires unanswered.
     */
    public void ask(CommandSender who, String key, Runnable yes, Runnable no, Object... pairs) {
        long now = System.currentTimeMillis();
        pending.values().removeIf(question -> question.expiresAt() <= now);
        String token = newToken();
        UUID playerId = who instanceof Player player ? player.getUniqueId() : null;
        // The token is reserved before the question is shown, so a fast click always finds it.
        pending.put(token, new Pending(ownerOf(who), playerId, yes, no, now + EXPIRY_MS));

        core.messages().send(who, key, pairs);
        String command = core.commands().labelOf("sqanswer") + " " + token + " ";
        if (who instanceof Player) {
            String line = Buttons.run(text(who, "common.button.yes", "<green>[Yes]</green>"), "/" + command + "yes",
                    text(who, "common.button.yes-hover", ""))
                    + " "
                    + Buttons.run(text(who, "common.button.no", "<red>[No]</red>"), "/" + command + "no",
                    text(who, "common.button.no-hover", ""));
            core.messages().sendRaw(who, line);
        } else {
            core.messages().send(who, "common.button.type-answer",
                    "yes", command + "yes", "no", command + "no", "minutes", String.valueOf(EXPIRY_MINUTES));
        }
    }

    /**
     * Answers the question behind {@code token}. Returns false, running nothing, when the token
     * is unknown, has expired, was already answered, or was issued to someone else.
     */
    public boolean answer(CommandSender sender, String token, boolean yes) {
        if (token == null) {
            return false;
        }
        String wanted = token.toLowerCase(Locale.ROOT);
        Pending question = pending.get(wanted);
        if (question == null) {
            return false;
        }
        if (question.expiresAt() <= System.currentTimeMillis()) {
            pending.remove(wanted, question);
            return false;
        }
        if (!question.owner().equals(ownerOf(sender))) {
            return false;
        }
        // remove() succeeds for one caller only, so a double click runs the callback once.
        if (!pending.remove(wanted, question)) {
            return false;
        }
        Runnable action = yes ? question.yes() : question.no();
        if (action != null) {
            action.run();
        }
        return true;
    }

    /** Drops every question asked of this player (they left). */
    public void forget(UUID player) {
        pending.values().removeIf(question -> player.equals(question.playerId()));
    }

    private static String ownerOf(CommandSender sender) {
        return sender instanceof Player player ? player.getUniqueId().toString() : "sender:" + sender.getName();
    }

    private String newToken() {
        while (true) {
            StringBuilder token = new StringBuilder(TOKEN_LENGTH);
            for (int i = 0; i < TOKEN_LENGTH; i++) {
                token.append(TOKEN_CHARS.charAt(random.nextInt(TOKEN_CHARS.length())));
            }
            String text = token.toString();
            if (!pending.containsKey(text)) {
                return text;
            }
        }
    }

    /** The reader's raw MiniMessage text of a lang entry, or {@code fallback} when the entry is missing. */
    private String text(CommandSender reader, String key, String fallback) {
        String raw = core.messages().rawOrNull(core.messages().localeTagOf(reader), key);
        return raw == null ? fallback : raw;
    }
}
