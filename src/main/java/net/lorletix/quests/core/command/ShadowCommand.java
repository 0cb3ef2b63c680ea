package net.lorletix.quests.core.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.lorletix.quests.QuestsCore;

import org.bukkit.command.CommandSender;

/**
 * Base of the plug-in's commands. A subclass names itself, declares aliases, permission and
 * description in its constructor, and implements {@link #run(CommandCtx)} and, if it offers
 * suggestions, {@link #complete(CommandCtx, int, String)}.
 *
 * <p>The permission is checked before {@code run}; an exception made by
 * {@link CommandCtx#fail(String, Object...)} and thrown from {@code run} shows its message to the
 * sender. Suggestions are filtered here by what was typed.
 */
public abstract class ShadowCommand {

    protected final QuestsCore core;
    private final String name;
    private final List<String> aliases = new ArrayList<>();
    private String permission;
    private String description = "";

    protected ShadowCommand(QuestsCore core, String name) {
        this.core = core;
        this.name = name;
    }

    /** Other labels for this command, tried in the given order. */
    protected void aliases(String... labels) {
        aliases.addAll(Arrays.asList(labels));
    }

    /** Permission needed to use the command at all; none by default. */
    protected void permission(String node) {
        this.permission = node;
    }

    /** One line shown by the server's help. */
    protected void description(String text) {
        this.description = text == null ? "" : text;
    }

    /** Runs one invocation. Throw {@code ctx.fail(...)} to stop with a message. */
    protected abstract void run(CommandCtx ctx);

    /**
     * Candidates for the argument at {@code index} (0 = the first word after the label). They
     * need not be filtered: the base keeps those starting with {@code partial}.
     */
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        return List.of();
    }

    String name() {
        return name;
    }

    List<String> aliasList() {
        return List.copyOf(aliases);
    }

    String permissionNode() {
        return permission;
    }

    String descriptionText() {
        return description;
    }

    /** Whether {@code sender} may use this command. */
    boolean allowed(CommandSender sender) {
        return permission == null || permission.isEmpty() || sender.hasPermission(permission);
    }

    /** Checks the permission, runs the command and shows a failure's message. */
    void execute(CommandSender sender, String[] args) {
        CommandCtx ctx = new CommandCtx(core, sender, words(args));
        if (!allowed(sender)) {
            ctx.msg("command.no-permission", "permission", permission);
            return;
        }
        try {
            run(ctx);
        } catch (CommandCtx.Failure failure) {
            ctx.msg(failure.key(), failure.pairs());
        } catch (RuntimeException error) {
            String id = core.errors().report(error, "command /" + name + " " + String.join(" ", args));
            ctx.msg("command.error", "id", id);
        }
    }

    /**
     * Suggestions for the word being typed. {@code args} holds the words typed so far, the last
     * one possibly empty (the input ends with a space).
     */
    List<String> suggest(CommandSender sender, String[] args) {
        if (!allowed(sender)) {
            return List.of();
        }
        List<String> typed = words(args);
        boolean freshWord = args.length == 0 || args[args.length - 1].isEmpty();
        String partial = freshWord ? "" : typed.get(typed.size() - 1);
        int index = freshWord ? typed.size() : typed.size() - 1;
        List<String> candidates;
        try {
            candidates = complete(new CommandCtx(core, sender, typed), index, partial);
        } catch (CommandCtx.Failure refused) {
            return List.of();
        }
        if (candidates == null || candidates.isEmpty()) {
            return List.of();
        }
        String prefix = partial.toLowerCase(Locale.ROOT);
        List<String> kept = new ArrayList<>();
        for (String candidate : candidates) {
            if (candidate != null && candidate.toLowerCase(Locale.ROOT).startsWith(prefix) && !kept.contains(candidate)) {
                kept.add(candidate);
            }
        }
        return kept;
    }

    /** The non-empty words of {@code args}: repeated spaces give no empty arguments. */
    private static List<String> words(String[] args) {
        List<String> words = new ArrayList<>();
        if (args != null) {
            for (String arg : args) {
                if (arg != null && !arg.isEmpty()) {
                    words.add(arg);
                }
            }
        }
        return words;
    }
}
