package net.lorletix.quests.core.command;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Collects the plug-in's commands and registers them through Paper's command registrar when the
 * COMMANDS lifecycle event hands it over. Which labels were actually obtained is only known after
 * {@link #flush(Commands)}; before that {@link #labelOf(String)} answers the command's own name.
 */
public final class CommandRegistry {

    private final List<ShadowCommand> commands = new ArrayList<>();
    /** Command name → label actually obtained, from the last flush. */
    private final Map<String, String> labels = new LinkedHashMap<>();
    /** Command name → its labels another plug-in already had, from the last flush. */
    private final Map<String, Set<String>> lost = new LinkedHashMap<>();
    private final List<String> conflicts = new ArrayList<>();

    public void add(ShadowCommand command) {
        commands.add(command);
    }

    /**
     * Registers every command with its description and aliases. Called on each COMMANDS event
     * (Paper fires it again on reload), so the outcome of the previous call is replaced.
     */
    public void flush(Commands registrar) {
        labels.clear();
        lost.clear();
        conflicts.clear();
        for (ShadowCommand command : commands) {
            String name = command.name();
            String namespaced = command.core.plugin().getName().toLowerCase(Locale.ROOT) + ":" + name;
            Set<String> wanted = new LinkedHashSet<>();
            wanted.add(name);
            wanted.addAll(command.aliasList());
            Set<String> obtained;
            try {
                obtained = registrar.register(name, command.descriptionText(), command.aliasList(), adapter(command));
            } catch (RuntimeException refused) {
                conflicts.add("Command /" + name + " could not be registered: " + refused.getMessage());
                lost.put(name, wanted);
                labels.put(name, namespaced);
                continue;
            }
            Set<String> got = obtained == null ? Set.of() : obtained;
            Set<String> missing = new LinkedHashSet<>();
            for (String label : wanted) {
                if (!got.contains(label)) {
                    missing.add(label);
                }
            }
            lost.put(name, missing);
            String label = null;
            for (String candidate : wanted) {
                if (got.contains(candidate)) {
                    label = candidate;
                    break;
                }
            }
            if (label == null) {
                // Not even an alias: only the namespaced label still reaches the command.
                for (String candidate : got) {
                    if (candidate.endsWith(":" + name)) {
                        namespaced = candidate;
                        break;
                    }
                }
                label = namespaced;
                conflicts.add("Command /" + name + ": every label is taken by another plugin; use /" + label + ".");
            } else if (!label.equals(name)) {
                conflicts.add("Command /" + name + " is taken by another plugin; this plugin's command answers to /"
                        + label + " (and /" + namespaced + ").");
            }
            labels.put(name, label);
        }
    }

    /**
     * The label {@code name} actually obtained: the name itself, else its first alias obtained,
     * else {@code namespace:name}. Before any flush, the name.
     */
    public String labelOf(String name) {
        return labels.getOrDefault(name, name);
    }

    /** Command name → labels it did not obtain because another plug-in already had them. */
    public Map<String, Set<String>> lost() {
        Map<String, Set<String>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> entry : lost.entrySet()) {
            copy.put(entry.getKey(), new LinkedHashSet<>(entry.getValue()));
        }
        return copy;
    }

    /** Log lines about commands whose main label went to another plug-in. */
    public List<String> conflicts() {
        return List.copyOf(conflicts);
    }

    /** Wraps a command for Paper's registrar. */
    private static BasicCommand adapter(ShadowCommand command) {
        return new BasicCommand() {
            @Override
            public void execute(CommandSourceStack source, String[] args) {
                command.execute(source.getSender(), args);
            }

            @Override
            public Collection<String> suggest(CommandSourceStack source, String[] args) {
                return command.suggest(source.getSender(), args);
            }

            @Override
            public String permission() {
                String node = command.permissionNode();
                return node == null || node.isEmpty() ? null : node;
            }
        };
    }
}
