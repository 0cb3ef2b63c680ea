// Stand-in for a ShadowGames service. No bridge reflects it: ShadowQuests only reads the games' events.
// It exists because ShadowGames is one of the licensed suite plug-ins, which SuiteBridge counts as
// running only once they registered a service; its name follows the other suite APIs and is not known.
package net.lorletix.games.api;

import java.util.UUID;

/** Game statistics, and the end of matches. */
public interface ShadowGamesAPI {

    /** Adds delta (positive) to a player's statistic in a game; fires GameStatEvent. */
    void recordStat(UUID player, String game, String stat, long delta);

    long stat(UUID player, String game, String stat);

    /** Ends a match of the game won by the named player (or null); fires GameMatchEndEvent. */
    void endMatch(String game, String winner);
}
