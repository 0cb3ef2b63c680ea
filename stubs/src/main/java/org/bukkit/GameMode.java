// Stand-in for Paper's API: only the members the plug-in uses.
package org.bukkit;

/** A player's game mode. */
public enum GameMode {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}
