package net.lorletix.quests.integration;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lorletix.quests.QuestsCore;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Link with the rest of the suite.
 *
 * <p>On one side it announces this plugin to the ShadowEssentials hub. On the
 * other it exposes reads of the suite state through the SuiteControl service,
 * when present. A failing call turns into a default answer instead of an
 * exception.</p>
 *
 * <p>Nothing is resolved at compile time: everything outside this jar is
 * reached by reflection. Plugins of the suite arriving or leaving are
 * tracked through the plugin enable/disable events.</p>
 */
public final class SuiteBridge implements Listener {

    /** The plugins of the suite reported by {@link #suite()}. */
    private static final String[] SUITE = {
            "ShadowEssentials", "ShadowPermissions", "ShadowRegions", "ShadowEconomy",
            "ShadowCommand", "ShadowControl", "ShadowCrazyChest", "ShadowBattlePass", "ShadowGames",
            "ShadowSkyBlock", "ShadowCustomizer", "ShadowOptimizer"
    };

    /**
     * '$' is the binary name of a nested class, the form Class.forName expects.
     */
    private static final String INFO =
            "net.lorletix.essentials.api.suite.SuiteRegistry$PluginInfo";
    private static final String CONTROL =
            "net.lorletix.control.api.SuiteControl";

    private final QuestsCore core;
    private boolean announced;
    private String status = "absent";

    public SuiteBridge(QuestsCore core) {
        this.core = core;
    }

    /** Announces to the hub unless the suite is switched off in the config. */
    public void enable() {
        // onPluginEnable comes back here when the hub enables, so the setting holds then too.
        if (!core.settings().suiteEnabled()) {
            status = "off in config";
            return;
        }
        // The hub may also load later; onPluginEnable attaches then.
        attach();
    }

    /**
     * Tries to announce the plugin to the hub, if ShadowEssentials is present
     * and enabled.
     */
    public void attach() {
        Plugin hub = Bukkit.getPluginManager().getPlugin("ShadowEssentials");
        // announced stays false here, so a later attach() can still announce.
        if (hub == null || !hub.isEnabled()) {
            status = "ShadowEssentials missing";
            return;
        }
        announceToHub(hub);
    }

    /**
     * Announces the plugin to the hub's suite registry. All by reflection,
     * loading the registry classes from the hub's class loader. Does nothing
     * once announced.
     */
    private void announceToHub(Plugin hub) {
        // Makes repeated attach() calls harmless. onPluginDisable clears the flag when the hub
        // leaves.
        if (announced) return;
        try {
            ClassLoader cl = hub.getClass().getClassLoader();
            Object hubCore = hub.getClass().getMethod("core").invoke(hub);
            Object registry = hubCore.getClass().getMethod("suite").invoke(hubCore);

            // The registry classes are loaded from the hub's own class loader. Passing false
            // defers their static initialisation.
            Class<?> infoClass = Class.forName(INFO, false, cl);
            Object builder = infoClass.getMethod("builder", String.class).invoke(null, "shadowquests");
            // The builder's class is read once and reused. Each setter's return value replaces
            // builder, so the chain continues on whatever the setter returned.
            Class<?> builderClass = builder.getClass();
            builder = builderClass.getMethod("displayName", String.class).invoke(builder, "ShadowQuests");
            builder = builderClass.getMethod("version", String.class).invoke(builder, core.version());
            // The primitive int.class must match the declared parameter; Integer.class would not
            // be found.
            builder = builderClass.getMethod("apiVersion", int.class).invoke(builder, 1);
            Object info = builderClass.getMethod("build").invoke(builder);

            Method announce = registry.getClass().getMethod("announce", infoClass);
            announce.invoke(registry, info);

            // Set only after announce returned, so a failed attempt is retried on the next
            // attach().
            announced = true;
            status = "announced to ShadowEssentials";
            core.logger().info("Suite: announced to ShadowEssentials.");
        } catch (Throwable t) {
            // A hub with a different version or API: stay unannounced and log it at debug level.
            status = "hook failed: " + t.getClass().getSimpleName();
            core.logger().fine("Suite: announcement to the hub failed (" + t.getClass().getSimpleName() + ").");
        }
    }

    public String status() {
        return status;
    }

    // ----- Read of the state of the suite, for whatever asks -----

    /** The SuiteControl service provider, or {@code null} if not registered. */
    private Object control() {
        // Looked up on every call and never cached, so a control service registered or removed
        // later is seen without any event.
        try {
            Class<?> api = Class.forName(CONTROL);
            RegisteredServiceProvider<?> rsp = Bukkit.getServicesManager().getRegistration(api);
            return rsp == null ? null : rsp.getProvider();
        } catch (Throwable ignored) {
            // class absent or not loadable
            return null;
        }
    }

    /** Whether the plugin of the suite is installed. With no control, fall back to the plugin manager. */
    public boolean installed(String pluginId) {
        Object control = control();
        // Without the control, this reports mere presence by name: a disabled plugin still counts
        // as installed.
        if (control == null) return Bukkit.getPluginManager().getPlugin(pluginId) != null;
        try {
            Object result = control.getClass().getMethod("installed", String.class).invoke(control, pluginId);
            // A null or non-Boolean result counts as not installed, as does any failure.
            return result instanceof Boolean b && b;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Version of the installed plugin of the suite, or {@code null}. */
    public String versionOf(String pluginId) {
        Object control = control();
        if (control == null) return null;
        try {
            Object result = control.getClass().getMethod("versionOf", String.class).invoke(control, pluginId);
            return result == null ? null : String.valueOf(result);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Whether the control reports an update for this plugin. */
    public boolean updateAvailable() {
        Object control = control();
        if (control == null) return false;
        try {
            Object result = control.getClass().getMethod("updateAvailable", String.class)
                    .invoke(control, "shadowquests");
            return result instanceof Boolean b && b;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** The ids of the suite plugins on the server, as reported by the control. */
    public List<String> installedIds() {
        Object control = control();
        if (control == null) return List.of();
        try {
            Object result = control.getClass().getMethod("installedIds").invoke(control);
            if (result instanceof List<?> list) {
                List<String> out = new ArrayList<>(list.size());
                // Null elements become the text "null" through String.valueOf.
                for (Object o : list) out.add(String.valueOf(o));
                return out;
            }
        } catch (Throwable ignored) {
            // the control call failed
        }
        return List.of();
    }

    /** Whether the SuiteControl service is registered. */
    public boolean controlPresent() {
        return control() != null;
    }

    /**
     * Every plugin of {@link #SUITE}, in order, with whether it is running
     * (see {@link #running(Plugin)}).
     */
    public Map<String, Boolean> suite() {
        // LinkedHashMap keeps the SUITE order. A plugin that is not found maps to false.
        Map<String, Boolean> out = new LinkedHashMap<>();
        for (String name : SUITE) out.put(name, running(Bukkit.getPluginManager().getPlugin(name)));
        return out;
    }

    /**
     * Whether a plugin is present and enabled. A licensed plugin only counts
     * as running if it has registered at least one service.
     */
    public static boolean running(Plugin plugin) {
        if (plugin == null || !plugin.isEnabled()) return false;
        // An unlicensed plugin counts as running as soon as it is enabled. A licensed one also
        // needs at least one service registration, e.g. an enabled ShadowGames with no service is
        // reported as not running.
        return !LICENSED.contains(plugin.getName())
                || !Bukkit.getServicesManager().getRegistrations(plugin).isEmpty();
    }

    /** The licensed plugins of the suite. */
    private static final Set<String> LICENSED = Set.of(
            "ShadowSpawners", "ShadowMinions", "ShadowLogin", "ShadowBlocker", "ShadowGames",
            "ShadowCustomizer", "ShadowBattlePass", "ShadowOneBlock", "ShadowAcidIsland");

    /** The running plugins of the suite, formatted: {@code Command, Regions, Games}, or {@code none}. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Boolean> entry : suite().entrySet()) {
            if (!entry.getValue()) continue;
            if (sb.length() > 0) sb.append(", ");
            // Every "Shadow" in the name is removed, e.g. ShadowRegions shows as "Regions".
            sb.append(entry.getKey().replace("Shadow", ""));
        }
        return sb.length() == 0 ? "none" : sb.toString();
    }

    /**
     * Reacts to other plugins being enabled by re-running the matching
     * detection.
     */
    @EventHandler
    public void onPluginEnable(PluginEnableEvent event) {
        String name = event.getPlugin().getName();
        // Each arriving plugin re-runs the bridge that depends on it. Economy, region, crate and
        // ShadowGames arrivals also reinstall the suite event hooks after detection.
        switch (name) {
            // The hub also re-runs NPC detection.
            case "ShadowEssentials" -> { enable(); core.npcs().detect(); }
            case "ShadowEconomy", "Vault" -> {
                core.economy().detect();
                core.suiteEvents().install();
            }
            case "ShadowRegions", "WorldGuard" -> {
                core.regions().detect();
                core.suiteEvents().install();
            }
            case "ShadowSkyBlock", "ShadowAcidIsland", "ShadowOneBlock" -> core.skyblock().detect();
            case "ShadowPermissions", "LuckPerms" -> core.permissions().detect();
            case "ShadowCrazyChest", "CrazyCrates" -> {
                core.crates().detect();
                core.suiteEvents().install();
            }
            case "ShadowBattlePass" -> core.battlePass().detect();
            case "ShadowCommand" -> core.commandBridge().detect();
            case "ShadowGames" -> core.suiteEvents().install();
            case "ShadowCustomizer", "Oraxen", "Nexo", "ItemsAdder", "MMOItems" -> {
                core.items().detect();
                core.mobs().detect();
            }
            case "MythicMobs" -> core.mobs().detect();
            case "PlaceholderAPI" -> core.placeholders().install();
            default -> { /* not relevant */ }
        }
    }

    @EventHandler
    public void onPluginDisable(PluginDisableEvent event) {
        String name = event.getPlugin().getName();
        // Cleared before the switch so the hub announces again when it is next enabled.
        if (name.equals("ShadowEssentials")) {
            // the hub has left; announce again when it comes back
            announced = false;
            status = "ShadowEssentials unloaded";
        }
        // The event fires before the leaving plugin is disabled and its services unregistered, so
        // the bridges look again on the next tick, once it is gone.
        core.scheduler().global(() -> redetectAfterLeave(name));
    }

    /** Re-runs the detection of the bridges that depend on a plugin that has just left. */
    private void redetectAfterLeave(String name) {
        // Only these bridges are re-detected when a plugin leaves. The regions and island detect()
        // methods clear their previous provider before probing.
        switch (name) {
            case "ShadowEconomy", "Vault" -> core.economy().detect();
            case "ShadowRegions", "WorldGuard" -> core.regions().detect();
            case "ShadowSkyBlock", "ShadowAcidIsland", "ShadowOneBlock" -> core.skyblock().detect();
            case "ShadowBattlePass" -> core.battlePass().detect();
            case "ShadowCommand" -> core.commandBridge().detect();
            case "ShadowCrazyChest", "CrazyCrates" -> core.crates().detect();
            default -> { /* not relevant */ }
        }
    }
}
