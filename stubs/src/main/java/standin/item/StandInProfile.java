// Stand-in for the server's implementation of Paper's API.
package standin.item;

import java.net.URL;
import java.util.Objects;
import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;

import org.bukkit.profile.PlayerTextures;

/** A player profile: id, name and skin URL. */
public class StandInProfile implements PlayerProfile {

    /**
     * Holds an id, a name and only a skin URL: getTextures hands out the live textures object,
     * setTextures and copy carry over just the skin, and equals and hashCode compare the skin by
     * its external text so no host lookup happens.
     */
    private final UUID id;
    private final String name;
    private final Textures textures = new Textures();

    public StandInProfile(UUID id, String name) {
        if (id == null && (name == null || name.isBlank())) {
            throw new IllegalArgumentException("Profile needs an id or a name");
        }
        this.id = id;
        this.name = name;
    }

    @Override
    public UUID getId() {
        return id;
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
    public PlayerTextures getTextures() {
        return textures;
    }

    @Override
    public void setTextures(PlayerTextures textures) {
        this.textures.skin = textures == null ? null : textures.getSkin();
    }

    /** An independent copy. */
    public StandInProfile copy() {
        StandInProfile copy = new StandInProfile(id, name);
        copy.textures.skin = textures.skin;
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInProfile that && Objects.equals(id, that.id) && Objects.equals(name, that.name)
                && Objects.equals(skinText(), that.skinText());
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, skinText());
    }

    /** The skin as text: URL.equals would resolve host names. */
    String skinText() {
        return textures.skin == null ? null : textures.skin.toExternalForm();
    }

    @Override
    public String toString() {
        return "PlayerProfile{id=" + id + ", name=" + name + ", skin=" + skinText() + "}";
    }

    /** The profile's live textures. */
    private static final class Textures implements PlayerTextures {

        private URL skin;

        @Override
        public URL getSkin() {
            return skin;
        }

        @Override
        public void setSkin(URL skinUrl) {
            this.skin = skinUrl;
        }
    }
}
