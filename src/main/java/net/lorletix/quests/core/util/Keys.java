/*
 * Builds the NamespacedKey objects used to tag and read data, once per plugin instance, so every
 * caller shares the same key objects.
 */
package net.lorletix.quests.core.util;

import org.bukkit.NamespacedKey;
import org.bukkit.plugin.Plugin;

public final class Keys {
    private final NamespacedKey fromSpawner;
    private final NamespacedKey customMob;
    private final NamespacedKey editorItem;

    public Keys(Plugin plugin) {
        // The plugin-scoped keys take this plugin's namespace, so they cannot clash with the same
        // names in other plugins.
        this.fromSpawner = new NamespacedKey(plugin, "from_spawner");
        // Read from another plugin's namespace, not this plugin's.
        this.customMob = new NamespacedKey("shadowcustomizer", "mob_id");
        this.editorItem = new NamespacedKey(plugin, "editor");
    }

    public NamespacedKey fromSpawner() {
        return fromSpawner;
    }

    public NamespacedKey customMob() {
        return customMob;
    }

    public NamespacedKey editorItem() {
        return editorItem;
    }
}
