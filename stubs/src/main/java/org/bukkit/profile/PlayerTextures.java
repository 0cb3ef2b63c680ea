// Stand-in for Paper's API: only the members the plug-in uses.
package org.bukkit.profile;

import java.net.URL;

/** The textures of a player profile; only the skin URL is kept. */
public interface PlayerTextures {

    /** The skin URL, or null for the default skin. */
    URL getSkin();

    void setSkin(URL skinUrl);
}
