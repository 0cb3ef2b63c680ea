// Stand-in for PlaceholderAPI's "player" expansion (%player_...%), the one the condition examples use.
package standin.plugins.papi;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** {@code %player_name%}, {@code %player_uuid%}, {@code %player_world%}, {@code %player_level%}. */
public final class PlayerExpansion extends PlaceholderExpansion {

    @Override
    public String getIdentifier() {
        return "player";
    }

    @Override
    public String getAuthor() {
        return "stand-in";
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        if (player == null) {
            return null;
        }
        Player online = player.isOnline() ? player.getPlayer() : null;
        // Only four parameters are answered here, and any other gives null; PlaceholderAPI's real
        // player expansion answers many more, such as health.
        return switch (params.toLowerCase(Locale.ROOT)) {
            case "name" -> player.getName();
            case "uuid" -> player.getUniqueId().toString();
            case "world" -> online == null ? "" : online.getWorld().getName();
            case "level" -> online == null ? "0" : String.valueOf(online.getLevel());
            default -> null;
        };
    }
}
