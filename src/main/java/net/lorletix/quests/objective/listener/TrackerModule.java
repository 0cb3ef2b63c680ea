package net.lorletix.quests.objective.listener;

import java.util.Set;

import net.lorletix.quests.QuestsCore;

import org.bukkit.event.Listener;

/**
 * A group of event handlers that feeds some objective types into the {@code ObjectiveBus}.
 *
 * <p>The {@link TrackerManager} registers a module with Bukkit only while a loaded quest uses one
 * of its {@link #types()}, so servers pay nothing for counters nobody collects.
 */
public interface TrackerModule extends Listener {

    /** Short stable name, shown in the console banner and in {@code /sqa info}. */
    String id();

    /** The objective type ids this module reports. */
    Set<String> types();

    /** Whether a loaded quest uses one of these types, so work for the others can be skipped. */
    static boolean anyUsed(QuestsCore core, String... ids) {
        for (String id : ids) {
            if (core.quests().anyQuestUses(id)) return true;
        }
        return false;
    }
}
