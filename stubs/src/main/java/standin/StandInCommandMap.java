// Part of the stand-in server (not Paper's API): the command map behind Paper's Commands registrar.
package standin;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Commands by lower-case label. A plain label or alias goes to whoever took it first (a server
 * command or another plug-in); the plug-in's namespaced form {@code name:label} is always its own.
 */
final class StandInCommandMap {

    static final String UNKNOWN = "Unknown command. Type \"/help\" for help.";
    static final String NO_PERMISSION = "I'm sorry, but you do not have permission to perform this command.";
    static final String INTERNAL_ERROR = "An internal error occurred while attempting to perform this command";

    /** One registered command; {@code owner} is null for a server command. */
    record Entry(Plugin owner, String label, String description, BasicCommand command) {
    }

    private final Map<String, Entry> byLabel = new ConcurrentHashMap<>();
    private final Logger logger;
    private final Location consoleLocation;

    StandInCommandMap(Logger logger, Location consoleLocation) {
        this.logger = logger;
        this.consoleLocation = consoleLocation;
    }

    /** A server command under {@code namespace:label} and, for each free one, its plain labels. */
    void registerServer(String namespace, BasicCommand command, String label, String... aliases) {
        Entry entry = new Entry(null, label, null, command);
        List<String> names = new ArrayList<>(List.of(aliases));
        names.add(0, label);
        for (String name : names) {
            byLabel.put(namespace + ":" + name, entry);
            byLabel.putIfAbsent(name, entry);
        }
    }

    /** Registers a plug-in's command; returns the labels it obtained. */
    Set<String> register(Plugin plugin, String label, String description, Collection<String> aliases,
            BasicCommand command) {
        if (label == null || label.isBlank() || label.contains(" ")) {
            throw new IllegalArgumentException("Invalid command label '" + label + "'");
        }
        if (command == null) {
            throw new IllegalArgumentException("Command may not be null");
        }
        String namespace = plugin.getName().toLowerCase(Locale.ROOT);
        Entry entry = new Entry(plugin, label.toLowerCase(Locale.ROOT), description, command);
        List<String> names = new ArrayList<>();
        names.add(entry.label());
        if (aliases != null) {
            for (String alias : aliases) {
                if (alias != null && !alias.isBlank() && !alias.contains(" ")) {
                    names.add(alias.toLowerCase(Locale.ROOT));
                }
            }
        }
        Set<String> plain = new LinkedHashSet<>();
        Set<String> namespaced = new LinkedHashSet<>();
        for (String name : names) {
            byLabel.put(namespace + ":" + name, entry);
            namespaced.add(namespace + ":" + name);
            Entry holder = byLabel.get(name);
            if (holder == null || holder.owner() == plugin) {
                byLabel.put(name, entry);
                plain.add(name);
            }
        }
        plain.addAll(namespaced);
        return plain;
    }

    /** Drops every command of the plug-in. */
    void unregister(Plugin plugin) {
        byLabel.values().removeIf(entry -> entry.owner() == plugin);
    }

    /** Runs a typed line; false when no such command exists. */
    boolean dispatch(CommandSender sender, String line) {
        String text = line.startsWith("/") ? line.substring(1) : line;
        int space = text.indexOf(' ');
        String label = space < 0 ? text : text.substring(0, space);
        String rest = space < 0 ? "" : text.substring(space + 1);
        Entry entry = label.isEmpty() ? null : byLabel.get(label.toLowerCase(Locale.ROOT));
        if (entry == null) {
            sender.sendMessage(UNKNOWN);
            return false;
        }
        if (!entry.command().canUse(sender)) {
            sender.sendMessage(NO_PERMISSION);
            return true;
        }
        String[] args = rest.isEmpty() ? new String[0] : rest.split(" ");
        try {
            entry.command().execute(source(sender), args);
        } catch (Throwable thrown) {
            String owner = entry.owner() == null ? "the server" : entry.owner().getDescription().getFullName();
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin " + owner,
                    thrown);
            sender.sendMessage(INTERNAL_ERROR);
        }
        return true;
    }

    /** Tab completion: labels for the first word, else the command's suggestions for its arguments. */
    List<String> complete(CommandSender sender, String line) {
        String text = line.startsWith("/") ? line.substring(1) : line;
        int space = text.indexOf(' ');
        if (space < 0) {
            String prefix = text.toLowerCase(Locale.ROOT);
            Set<String> labels = new TreeSet<>();
            for (Map.Entry<String, Entry> known : byLabel.entrySet()) {
                if (known.getKey().startsWith(prefix) && known.getValue().command().canUse(sender)) {
                    labels.add(known.getKey());
                }
            }
            return List.copyOf(labels);
        }
        Entry entry = byLabel.get(text.substring(0, space).toLowerCase(Locale.ROOT));
        if (entry == null || !entry.command().canUse(sender)) {
            return List.of();
        }
        String[] args = text.substring(space + 1).split(" ", -1);
        try {
            Collection<String> suggestions = entry.command().suggest(source(sender), args);
            return suggestions == null ? List.of() : List.copyOf(suggestions);
        } catch (Throwable thrown) {
            logger.log(Level.SEVERE, "Exception when " + sender.getName() + " attempted to tab complete " + line,
                    thrown);
            return List.of();
        }
    }

    /** The registered plain labels (no namespaced forms), sorted. */
    Set<String> labels() {
        Set<String> labels = new TreeSet<>();
        for (String label : byLabel.keySet()) {
            if (label.indexOf(':') < 0) {
                labels.add(label);
            }
        }
        return labels;
    }

    /** Who holds a label: the plug-in, or null for a server command or a free label. */
    Entry lookup(String label) {
        return byLabel.get(label.toLowerCase(Locale.ROOT));
    }

    private CommandSourceStack source(CommandSender sender) {
        Entity executor = sender instanceof Entity entity ? entity : null;
        Location location = executor != null ? executor.getLocation() : consoleLocation.clone();
        return new Source(sender, executor, location);
    }

    /** The registrar handed to one plug-in's COMMANDS handlers. */
    Commands registrar(Plugin plugin) {
        return (label, description, aliases, command) -> register(plugin, label, description, aliases, command);
    }

    private record Source(CommandSender sender, Entity executor, Location location) implements CommandSourceStack {

        @Override
        public Location getLocation() {
            return location.clone();
        }

        @Override
        public CommandSender getSender() {
            return sender;
        }

        @Override
        public Entity getExecutor() {
            return executor;
        }
    }
}
