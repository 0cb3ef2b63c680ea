package net.lorletix.quests.integration;

import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.core.util.Ids;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Grants the permission a quest reward requires. Auto-detects the permission manager
 * installed on the server, but never hard-binds to it: the command can always be written
 * explicitly, so a setup no plugin recognises can still work.
 *
 * Placeholders in the command: {@code <player>}, {@code <node>}, {@code <duration>} (in
 * seconds, or empty when permanent).
 */
public final class PermissionBridge {

    private final QuestsCore core;
    private String detected = "absent";
    /**
     * Set once for the object's lifetime; detect() does not reset it.
     */
    private boolean warned;

    public PermissionBridge(QuestsCore core) {
        this.core = core;
    }

    public void detect() {
        // If several managers are installed, the first match in this order is used.
        if (installed("ShadowPermissions")) detected = "ShadowPermissions";
        else if (installed("LuckPerms")) detected = "LuckPerms";
        else if (installed("PermissionsEx")) detected = "PermissionsEx";
        else detected = "absent";
    }

    private boolean installed(String name) {
        Plugin plugin = Bukkit.getPluginManager().getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    public String status() {
        return detected;
    }

    /** Whether granting can work at all — a manager was found OR a custom command was given. */
    public boolean available() {
        // A configured command counts even when no manager was detected.
        return !detected.equals("absent")
                || (core.settings().permissionGrantCommand() != null
                        && !core.settings().permissionGrantCommand().isBlank());
    }

    /** @param durationMillis how long — 0 or less = permanent. */
    public void grant(Player player, String node, long durationMillis) {
        if (player == null || node == null || node.isBlank()) return;
        String template = core.settings().permissionGrantCommand();
        // A configured command always overrides the built-in ones; the built-in choice depends on
        // whether the grant is temporary.
        if (template == null || template.isBlank()) template = defaultTemplate(durationMillis > 0);
        if (template == null) {
            // Reported once: this is a configuration problem (rewards cannot work), not a
            // reason to fill the console every time a quest completes.
            if (!warned) {
                warned = true;
                core.logger().warning("[permissions] no permission manager found: the permission '" + node
                        + "' was not granted. Install ShadowPermissions or LuckPerms, or write the command in "
                        + "integrations.permissions.grant-command.");
            }
            return;
        }
        // Whole seconds, truncated: 90_500 ms gives "90s", and 999 ms gives "0s" while still
        // selecting the temporary form. A permanent grant leaves <duration> empty.
        String duration = durationMillis <= 0 ? "" : (durationMillis / 1000) + "s";
        // The player name is sanitised: an interpolated "; other command" in it would
        // otherwise run as a second command.
        String command = template
                .replace("<player>", Ids.commandArgument(player.getName()))
                .replace("<node>", node)
                .replace("<duration>", duration);
        // Dispatched as the console on the global scheduler. A failing command is reported with
        // its full text and never reaches the caller.
        core.scheduler().global(() -> {
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
            } catch (Exception broken) {
                core.errors().report(broken, "permission command: " + command);
            }
        });
    }

    /** Built-in commands per manager. Temporary grants use the manager's temp syntax where it has one. */
    private String defaultTemplate(boolean temporary) {
        return switch (detected) {
            case "ShadowPermissions" -> temporary
                    ? "sperm user <player> permission settemp <node> true <duration>"
                    : "sperm user <player> permission set <node> true";
            case "LuckPerms" -> temporary
                    ? "lp user <player> permission settemp <node> true <duration>"
                    : "lp user <player> permission set <node> true";
            // There is no temporary form here, so temporary grants become permanent with
            // PermissionsEx.
            case "PermissionsEx" -> "pex user <player> add <node>";
            default -> null;
        };
    }
}
