// Stand-in for PlaceholderAPI's API: me.clip.placeholderapi.expansion.PlaceholderExpansion.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.expansion.manager.LocalExpansionManager;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** A set of placeholders under one identifier: {@code %identifier_params%}. */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered across PlaceholderAPI reloads. */
    public boolean persist() {
        return false;
    }

    /** Whether the expansion may register now. */
    public boolean canRegister() {
        return true;
    }

    /** The value for {@code params} and this player, or null when unknown. */
    public String onRequest(OfflinePlayer player, String params) {
        Player online = player != null && player.isOnline() ? player.getPlayer() : null;
        return onPlaceholderRequest(online, params);
    }

    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }

    /** Registers the expansion; false if it may not or its identifier is taken. */
    public boolean register() {
        return canRegister() && LocalExpansionManager.get().register(this);
    }

    public void unregister() {
        LocalExpansionManager.get().unregister(this);
    }

    public boolean isRegistered() {
        return LocalExpansionManager.get().findExpansionByIdentifier(getIdentifier())
                .map(found -> found == this).orElse(false);
    }
}
