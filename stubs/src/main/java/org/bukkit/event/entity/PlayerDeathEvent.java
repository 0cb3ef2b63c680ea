// Stand-in for Paper's API: org.bukkit.event.entity.PlayerDeathEvent (added for the objective trackers).
package org.bukkit.event.entity;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A player died. Like Bukkit's, it has no handler list of its own: it is registered and fired
 * through {@link EntityDeathEvent}'s.
 */
public class PlayerDeathEvent extends EntityDeathEvent {

    private final Component deathMessage;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp, Component deathMessage) {
        super(player, drops, droppedExp);
        this.deathMessage = deathMessage;
    }

    @Override
    public Player getEntity() {
        return (Player) entity;
    }

    /** Paper: the player who died. */
    public Player getPlayer() {
        return getEntity();
    }

    public Component deathMessage() {
        return deathMessage;
    }
}
