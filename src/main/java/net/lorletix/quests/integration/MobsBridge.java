package net.lorletix.quests.integration;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.lorletix.quests.QuestsCore;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataType;

/** Reads the custom-mob id off an entity, whichever plugin made it. */
public final class MobsBridge {

    private final QuestsCore core;
    private final List<String> found = new ArrayList<>();
    private Method mythicGetInstance;
    private Object mythicApi;

    public MobsBridge(QuestsCore core) {
        this.core = core;
    }

    /**
     * Cached reflection is dropped first, so a reload re-resolves it or leaves MythicMobs off.
     */
    public void detect() {
        found.clear();
        mythicApi = null;
        mythicGetInstance = null;
        if (attachMythic()) found.add("MythicMobs");
        // Listed for status only: its mobs are read through the tag fallback in idOf().
        if (SuiteBridge.running(Bukkit.getPluginManager().getPlugin("ShadowCustomizer"))) found.add("ShadowCustomizer");
    }

    /** MythicMobs: MythicBukkit.inst().getMobManager(). */
    private boolean attachMythic() {
        try {
            Class<?> bukkit = Class.forName("io.lumine.mythic.bukkit.MythicBukkit");
            Object inst = bukkit.getMethod("inst").invoke(null);
            Object manager = inst.getClass().getMethod("getMobManager").invoke(inst);
            mythicApi = manager;
            // Looked up once per detection on the manager's runtime class and reused for every
            // entity.
            mythicGetInstance = manager.getClass().getMethod("getMythicMobInstance", Entity.class);
            return true;
        } catch (Throwable ignored) { // NOSONAR
            mythicApi = null;
        }
        return false;
    }

    public String status() {
        return found.isEmpty() ? "none" : String.join(", ", found);
    }

    public boolean available() {
        return !found.isEmpty();
    }

    /** The custom-mob id of an entity, null when it is a vanilla mob. */
    public String idOf(Entity entity) {
        if (entity == null) return null;
        if (mythicApi != null && mythicGetInstance != null) {
            try {
                Object mob = mythicGetInstance.invoke(mythicApi, entity);
                if (mob != null) {
                    // The internal name, not the display name: objectives reference the
                    // configuration key. A colored display name could never match back.
                    Object type = mob.getClass().getMethod("getType").invoke(mob);
                    Object name = type.getClass().getMethod("getInternalName").invoke(type);
                    if (name != null) return String.valueOf(name);
                }
            } catch (Throwable ignored) { // NOSONAR
                // api shape changed: the tag path below still works
            }
        }
        // Reached when MythicMobs is absent, does not know the entity, has no name, or throws. A
        // blank tag is treated as a vanilla mob.
        try {
            String tag = entity.getPersistentDataContainer()
                    .get(core.keys().customMob(), PersistentDataType.STRING);
            return tag == null || tag.isBlank() ? null : tag;
        } catch (Exception ignored) { // NOSONAR
            return null;
        }
    }
}
