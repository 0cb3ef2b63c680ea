// Stand-in for MythicMobs: io.lumine.mythic.bukkit.MythicBukkit, the plug-in named "MythicMobs" and its
// static inst().getMobManager(), as ShadowQuests's MobsBridge reflects them.
package io.lumine.mythic.bukkit;

import io.lumine.mythic.core.mobs.MobExecutor;

import org.bukkit.plugin.java.JavaPlugin;

/** The plug-in; inst() is null while it is not enabled. */
public final class MythicBukkit extends JavaPlugin {

    private static volatile MythicBukkit instance;

    private final MobExecutor mobManager = new MobExecutor();

    public static MythicBukkit inst() {
        return instance;
    }

    public MobExecutor getMobManager() {
        return mobManager;
    }

    @Override
    public void onEnable() {
        instance = this;
    }

    @Override
    public void onDisable() {
        if (instance == this) {
            instance = null;
        }
    }
}
