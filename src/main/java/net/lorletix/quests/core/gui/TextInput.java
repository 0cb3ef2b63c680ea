package net.lorletix.quests.core.gui;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.core.text.NumberUtil;
import net.lorletix.quests.core.text.TimeUtil;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Asks a player for one line of chat, used by the editor menus.
 *
 * <p>The open menu is closed so the player can type; the next chat line is the answer and is
 * hidden from everyone else. Typing {@code cancel} (or {@code annulla}) cancels, and so does the
 * timeout ({@code editor.answer-timeout}, checked by {@link #sweep()}). {@code -} is an answer:
 * callers read it as "clear". Both callbacks run on the player's scheduler. A player has at most
 * one question open; asking again replaces it without running the old callbacks.</p>
 */
public class TextInput implements Listener {

    /** Words that cancel instead of answering, compared without case. */
    private static final Set<String> CANCEL_WORDS = Set.of("cancel", "annulla");

    private final QuestsCore core;
    private final Map<UUID, Question> open = new ConcurrentHashMap<>();

    /**
     * One pending question. Exactly one of {@code onText} and {@code onNumber} is set.
     */
    private record Question(Player player, String key, Object[] placeholders, Consumer<String> onText,
                            Consumer<Long> onNumber, Runnable onCancel, long askedAt) {

        Question again() {
            return new Question(player, key, placeholders, onText, onNumber, onCancel, System.currentTimeMillis());
        }
    }

    public TextInput(QuestsCore core) {
        this.core = core;
    }

    /** Asks for a line of text; {@code placeholders} are name/value pairs for the prompt message. */
    public void ask(Player player, String promptKey, Consumer<String> onAnswer, Runnable onCancel,
                    Object... placeholders) {
        start(new Question(player, promptKey, placeholders, onAnswer, null, onCancel, System.currentTimeMillis()));
    }

    /**
     * Asks for a whole number, read with {@link NumberUtil#parseAmount}. An answer that is not a
     * number is reported ({@code editor.input-not-number}) and the question is asked again.
     */
    public void askNumber(Player player, String promptKey, Consumer<Long> onAnswer, Runnable onCancel,
                          Object... placeholders) {
        start(new Question(player, promptKey, placeholders, null, onAnswer, onCancel, System.currentTimeMillis()));
    }

    private void start(Question question) {
        Player player = question.player();
        open.put(player.getUniqueId(), question);
        // The chat box cannot be used while an inventory is open.
        if (player.getOpenInventory().getTopInventory().getHolder() instanceof Menu) {
            core.scheduler().entity(player, player::closeInventory);
        }
        prompt(question);
    }

    private void prompt(Question question) {
        Player player = question.player();
        core.messages().send(player, question.key(), question.placeholders());
        long timeout = core.settings().inputTimeoutMillis();
        String time = timeout > 0
                ? TimeUtil.format(Duration.ofMillis(timeout), core.messages(), core.messages().localeTagOf(player))
                : "-";
        core.messages().send(player, "editor.input-prompt-hint", "time", time);
    }

    /** Takes the chat line of a player who has a question open. Runs off the main thread. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        Question question = open.get(player.getUniqueId());
        if (question == null) {
            return;
        }
        event.setCancelled(true);
        // Only the thread that removes the question handles it, so a timeout racing this line
        // cannot run a second callback.
        if (!open.remove(player.getUniqueId(), question)) {
            return;
        }
        String answer = core.messages().plain(event.message()).trim();
        core.scheduler().entity(player, () -> answer(question, answer));
    }

    private void answer(Question question, String answer) {
        Player player = question.player();
        if (CANCEL_WORDS.contains(answer.toLowerCase(Locale.ROOT))) {
            core.messages().send(player, "editor.input-cancelled");
            run(question.onCancel(), "input cancel");
            return;
        }
        if (question.onText() != null) {
            run(() -> question.onText().accept(answer), "input answer");
            return;
        }
        Long number = NumberUtil.parseAmount(answer, null);
        if (number == null) {
            core.messages().send(player, "editor.input-not-number", "value", answer);
            // Asked again unless another question was opened in the meantime.
            Question again = question.again();
            if (open.putIfAbsent(player.getUniqueId(), again) == null) {
                prompt(again);
            }
            return;
        }
        run(() -> question.onNumber().accept(number), "input answer");
    }

    /**
     * Expires questions older than {@code editor.answer-timeout}: the player is told
     * ({@code editor.input-timeout}) and the cancel callback runs. A timeout of 0 or less never
     * expires. Called every minute.
     */
    public void sweep() {
        long timeout = core.settings().inputTimeoutMillis();
        if (timeout <= 0) {
            return;
        }
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, Question> entry : open.entrySet()) {
            Question question = entry.getValue();
            if (now - question.askedAt() < timeout || !open.remove(entry.getKey(), question)) {
                continue;
            }
            Player player = question.player();
            core.scheduler().entity(player, () -> {
                core.messages().send(player, "editor.input-timeout");
                run(question.onCancel(), "input timeout");
            });
        }
    }

    /**
     * Drops the player's question without running its callbacks: called when the player leaves,
     * when the menus those callbacks would reopen are no longer wanted.
     */
    public void cancel(Player player) {
        open.remove(player.getUniqueId());
    }

    private void run(Runnable callback, String context) {
        if (callback == null) {
            return;
        }
        try {
            callback.run();
        } catch (Exception ex) {
            core.errors().report(ex, context);
        }
    }

}
