// Stand-in for MythicMobs: io.lumine.mythic.api.mobs.MythicMob, a mob type; getInternalName() is what
// ShadowQuests's MobsBridge reflects.
package io.lumine.mythic.api.mobs;

/** A custom mob type, named by its configuration key. */
public final class MythicMob {

    private final String internalName;

    public MythicMob(String internalName) {
        this.internalName = internalName;
    }

    public String getInternalName() {
        return internalName;
    }
}
