// Stand-in for the server's implementation of Paper's API.
package standin.item;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Objects;
import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;

/** Skull meta: the owner's profile (id, name, skin). */
public class StandInSkullMeta extends StandInItemMeta implements SkullMeta {

    /**
     * Stores the owner as its own profile copy holding id, name and skin, plus the exact
     * OfflinePlayer last passed to setOwningPlayer. getOwningPlayer returns that object, else
     * looks the player up by the profile id, and gives null when Bukkit has no server.
     * setPlayerProfile forgets that player and copies only id, name and skin.
     */
    private StandInProfile profile;
    /** The player given to setOwningPlayer, kept so getOwningPlayer hands the same object back. */
    private OfflinePlayer owner;

    public StandInSkullMeta() {
        this(null);
    }

    StandInSkullMeta(StandInItemMeta from) {
        super(from);
        if (from instanceof StandInSkullMeta skull) {
            profile = skull.profile == null ? null : skull.profile.copy();
            owner = skull.owner;
        }
    }

    @Override
    public StandInSkullMeta copy() {
        return new StandInSkullMeta(this);
    }

    @Override
    int kind() {
        return KIND_SKULL;
    }

    @Override
    public OfflinePlayer getOwningPlayer() {
        if (owner != null) {
            return owner;
        }
        if (profile == null || profile.getId() == null || Bukkit.getServer() == null) {
            return null;
        }
        return Bukkit.getOfflinePlayer(profile.getId());
    }

    @Override
    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.owner = owner;
        this.profile = owner == null ? null : new StandInProfile(owner.getUniqueId(), owner.getName());
        return true;
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        return profile == null ? null : profile.copy();
    }

    @Override
    public void setPlayerProfile(PlayerProfile profile) {
        this.owner = null;
        if (profile == null) {
            this.profile = null;
            return;
        }
        StandInProfile copy = new StandInProfile(profile.getId(), profile.getName());
        copy.setTextures(profile.getTextures());
        this.profile = copy;
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && profile == null;
    }

    @Override
    void writeExtra(DataOutputStream out) throws IOException {
        out.writeBoolean(profile != null);
        if (profile != null) {
            UUID id = profile.getId();
            writeNullableString(out, id == null ? null : id.toString());
            writeNullableString(out, profile.getName());
            writeNullableString(out, profile.skinText());
        }
    }

    @Override
    void readExtra(DataInputStream in) throws IOException {
        if (!in.readBoolean()) {
            return;
        }
        String id = readNullableString(in);
        String name = readNullableString(in);
        String skin = readNullableString(in);
        profile = new StandInProfile(id == null ? null : UUID.fromString(id), name);
        if (skin != null) {
            profile.getTextures().setSkin(URI.create(skin).toURL());
        }
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && Objects.equals(profile, ((StandInSkullMeta) other).profile);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(profile);
    }

    @Override
    public String toString() {
        return super.toString() + (profile == null ? "" : "+" + profile);
    }
}
