// Stand-in for Paper's API: io.papermc.paper.command.brigadier.BasicCommand.
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.List;

import org.bukkit.command.CommandSender;

/** A command that takes its arguments as words, like Bukkit's. */
@FunctionalInterface
public interface BasicCommand {

    void execute(CommandSourceStack commandSourceStack, String[] args);

    /** Suggestions for the last (possibly empty) argument. */
    default Collection<String> suggest(CommandSourceStack commandSourceStack, String[] args) {
        return List.of();
    }

    /** Whether the sender may use the command; by default, whether it has {@link #permission()}. */
    default boolean canUse(CommandSender sender) {
        String permission = permission();
        return permission == null || sender.hasPermission(permission);
    }

    /** The permission needed, or null for none. */
    default String permission() {
        return null;
    }
}
