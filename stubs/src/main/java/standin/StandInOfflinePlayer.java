// Part of the stand-in server (not Paper's API): a player the server has never seen.
package standin;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** A name or id with no player behind it yet (hasPlayedBefore is false). */
final class StandInOfflinePlayer implements OfflinePlayer {

    private final StandInServer server;
    private final UUID id;
    private final String name;

    StandInOfflinePlayer(StandInServer server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return getPlayer() != null;
    }

    @Override
    public Player getPlayer() {
        return server.getPlayer(id);
    }

    @Override
    public boolean hasPlayedBefore() {
        return false;
    }

    @Override
    public boolean isOp() {
        return server.isOp(id);
    }

    @Override
    public void setOp(boolean op) {
        server.setOp(id, op);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof OfflinePlayer player && player.getUniqueId().equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "StandInOfflinePlayer{name=" + name + ", id=" + id + "}";
    }
}
