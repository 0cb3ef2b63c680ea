package net.lorletix.quests.condition;

import net.lorletix.quests.QuestsCore;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * A single requirement that must be true for something to run.
 */
public interface Condition {

    /**
     * Tests the condition.
     *
     * @param core     the core, to reach other services
     * @param player   the affected player
     * @param location the location involved
     * @return {@code true} when the condition holds
     */
    boolean test(QuestsCore core, Player player, Location location);

    /**
     * The message key explaining why the condition failed.
     */
    default String messageKey() {
        // Used when an implementation gives no more specific reason.
        return "condition.generic";
    }

    /** Extra placeholder values for {@link #messageKey()}. */
    default Object[] placeholders() {
        // A new empty array is returned on each call, so callers never share one instance.
        return new Object[0];
    }

    /** The raw expression of the condition. */
    String raw();
}
