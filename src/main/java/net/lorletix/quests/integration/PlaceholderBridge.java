package net.lorletix.quests.integration;

import me.clip.placeholderapi.PlaceholderAPI;

import net.lorletix.quests.QuestsCore;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** PlaceholderAPI: present means the expansion is registered, absent means text passes through unchanged. */
public final class PlaceholderBridge {

    private final QuestsCore core;
    private Object expansion;
    private String status = "absent";

    public PlaceholderBridge(QuestsCore core) {
        this.core = core;
    }

    public boolean installed() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        return plugin != null && plugin.isEnabled();
    }

    public void install() {
        if (!installed()) {
            status = "absent";
            return;
        }
        // Already registered: calling again does not register a second expansion. One that
        // PlaceholderAPI dropped when it was disabled is registered again.
        if (expansion != null && ((QuestsExpansion) expansion).isRegistered()) return;
        try {
            QuestsExpansion created = new QuestsExpansion(core);
            created.register();
            expansion = created;
            status = "registered";
            core.logger().info("PlaceholderAPI: placeholders %shadowquests_...% registered.");
        } catch (Throwable broken) {
            // A failure here does not block the plugin: placeholders simply stay absent.
            status = "failed";
            core.logger().warning("PlaceholderAPI: registration failed (" + broken + ").");
        }
    }

    public void uninstall() {
        if (expansion == null) return;
        try {
            ((QuestsExpansion) expansion).unregister();
        } catch (Throwable ignored) { // NOSONAR
            // nothing the plugin can do about a failing unregister
        }
        // Cleared even when unregister threw, so a later install() can register again.
        expansion = null;
        status = "off";
    }

    public String status() {
        return status;
    }

    /** Resolve arbitrary placeholder text for a player, or return it unchanged. */
    public String resolve(Player player, String text) {
        // Null text becomes "" whether or not PlaceholderAPI is present.
        if (text == null) return "";
        // Checked on every call, so text passes through unchanged once PlaceholderAPI is disabled;
        // a throwing expansion also returns the text unchanged.
        if (!installed()) return text;
        try {
            return PlaceholderAPI.setPlaceholders(player, text);
        } catch (Throwable broken) {
            return text;
        }
    }
}
