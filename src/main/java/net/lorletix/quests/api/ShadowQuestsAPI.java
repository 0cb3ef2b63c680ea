package net.lorletix.quests.api;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Public API of ShadowQuests for pushing objective progress and reading quest state.
 * The progress-pushing methods apply their updates on the player's own scheduler.
 */
public interface ShadowQuestsAPI {

    /* ----- info ----- */

    String version();

    /**
     * Contract number of this interface, kept apart from the plugin's own version().
     */
    int apiVersion();

    /* ----- push objective progress ----- */

    /** Adds {@code amount} of progress to quest objectives of the given type. */
    void fire(Player player, String type, long amount);

    /** As above, with a name/detail (mobs, colors, biome, craft amount). */
    void fireNamed(Player player, String type, long amount, String name);

    /** Pushes progress for a custom objective. */
    void custom(Player player, String key, long amount);

    /* ----- progress & state ----- */

    boolean hasCompleted(UUID player, String questId);

    /**
     * The provider returns 0 when the lookup throws, so 0 can also mean failure.
     */
    int completedEver(UUID player);

    /** 0..1 progress across a quest's objectives, or 0 when the quest is unknown or the player is offline. */
    double progressOf(UUID player, String questId);

    /* ----- registries ----- */

    List<String> questIds();

    /**
     * The provider builds a new list on each call, so changing it affects nothing else.
     */
    List<String> groupIds();

    /**
     * Types added through registerObjectiveType appear here trimmed and lower-cased.
     */
    List<String> objectiveTypeIds();

    /* ----- licensing ----- */

    boolean premium();

    /* ----- triggers ----- */

    /** Starts a quest for a player; returns the result name, or "UNKNOWN" on failure. */
    String start(Player player, String questId);

    /** Claims a quest for a player; returns the result name, or "UNKNOWN" on failure. */
    String claim(Player player, String questId);

    /* ----- admin ----- */

    /** Clears one player's progress. */
    void reset(UUID player);

    /**
     * Registers a non-server objective type. When players "do" it, push
     * progress with {@link #fireNamed} using the same {@code id}.
     *
     * @param id       stable id, e.g. "shop_deposit"
     * @param filter   name of an {@code ObjectiveType.Filter}; unknown or null falls back to NAME
     * @param unit     unit word, e.g. "times" (the default when blank)
     * @param category grouping, e.g. "other" (the default when blank)
     * @return true when registered; false for a blank id, a failure, or when it was not added
     */
    boolean registerObjectiveType(String id, String filter, String unit, String category);
}
