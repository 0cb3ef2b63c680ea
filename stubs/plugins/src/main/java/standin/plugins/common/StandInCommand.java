// Shared by the stand-in plug-ins (not any real plug-in's API): the console/op command each stand-in
// offers so its in-memory state can be driven from the stand-in server's console.
package standin.plugins.common;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A command whose first word picks an action. A wrong call answers with the usage line; the
 * permission is {@code standin.admin} (the console and operators have it).
 */
public abstract class StandInCommand implements BasicCommand {

    private final String usage;
    private final List<String> actions;

    protected StandInCommand(String usage, String... actions) {
        this.usage = usage;
        this.actions = List.of(actions);
    }

    /** Registers the command when the server hands out the command registrar. */
    public static void register(JavaPlugin plugin, String label, String description, StandInCommand command) {
        plugin.getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS,
                event -> event.registrar().register(label, description, command));
    }

    @Override
    public final void execute(CommandSourceStack source, String[] args) {
        CommandSender sender = source.getSender();
        try {
            run(sender, args);
        } catch (IllegalArgumentException bad) {
            sender.sendMessage(bad.getMessage() == null ? "Usage: " + usage : bad.getMessage());
        }
    }

    /** Runs the command; an IllegalArgumentException becomes its message (or the usage) to the sender. */
    protected abstract void run(CommandSender sender, String[] args);

    @Override
    public Collection<String> suggest(CommandSourceStack source, String[] args) {
        List<String> out = new ArrayList<>();
        if (args.length == 1) {
            for (String action : actions) {
                if (action.startsWith(args[0].toLowerCase(Locale.ROOT))) {
                    out.add(action);
                }
            }
        }
        return out;
    }

    @Override
    public String permission() {
        return "standin.admin";
    }

    /** The usage line as an exception to throw. */
    protected IllegalArgumentException usage() {
        return new IllegalArgumentException("Usage: " + usage);
    }

    /** The first word, lower case, checked against the count of words needed. */
    protected String action(String[] args, int words) {
        if (args.length < words) {
            throw usage();
        }
        return args[0].toLowerCase(Locale.ROOT);
    }

    protected static Player online(String name) {
        Player player = Bukkit.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    /** The UUID of a player by name, online or not. */
    protected static UUID uuid(String name) {
        Player player = Bukkit.getPlayerExact(name);
        return player != null ? player.getUniqueId() : Bukkit.getOfflinePlayer(name).getUniqueId();
    }

    protected static double decimal(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException notNumber) {
            throw new IllegalArgumentException("Not a number: " + text);
        }
    }

    protected static long whole(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException notNumber) {
            throw new IllegalArgumentException("Not a whole number: " + text);
        }
    }

    /** The words from {@code from} on, joined by spaces. */
    protected static String rest(String[] args, int from) {
        return String.join(" ", List.of(args).subList(Math.min(from, args.length), args.length));
    }
}
