package net.lorletix.quests.objective;

import java.util.List;

import org.bukkit.Material;

/**
 * What an objective counts and how its target is matched.
 */
public interface ObjectiveType {

    /** What the target of an objective can be matched against. */
    enum Filter {
        /** The type ignores the target. */
        NONE,
        /** The target must be a Bukkit material name (or a name containing ':'). */
        MATERIAL,
        /** The target must be a Bukkit entity type name. */
        ENTITY,
        /** The target is a free name (fish id, crate id, ...). */
        NAME
    }

    /** Stable id used in quest files. */
    String id();

    /**
     * Objective.validate checks targets by this. NAME and NONE targets get no name lookup.
     */
    Filter filter();

    /** What one counted event is called, for display. */
    String unit();

    /** The category the type is listed under. */
    String category();

    /** The material that stands for this type in menus. */
    default Material icon() {
        return Material.PAPER;
    }

    /** Extra accepted spellings of the id. */
    default List<String> aliases() {
        return List.of();
    }

    /** Whether the type counts amounts rather than single events. */
    default boolean amountBased() {
        return false;
    }

    /**
     * Is the goal an absolute state ("reached level 10") and not an increment ("broke 5 blocks")?
     */
    default boolean absolute() {
        return false;
    }

    /** Must the objective name a target? Without one it never completes. */
    default boolean requiresTarget() {
        // Objective only logs a warning when this holds and no target or location is given; the
        // objective is still built.
        return false;
    }

    /** The tracker behind this type, or {@code null} when there is none. */
    default String tracker() {
        return null;
    }
}
