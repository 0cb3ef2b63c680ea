// Stand-in for Paper's API: io.papermc.paper.command.brigadier.CommandSourceStack.
package io.papermc.paper.command.brigadier;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;

/** Who runs a command, and where. */
public interface CommandSourceStack {

    Location getLocation();

    CommandSender getSender();

    /** The entity the command runs as, or null (console). */
    Entity getExecutor();
}
