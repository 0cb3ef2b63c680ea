package net.lorletix.quests.integration;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.lorletix.quests.QuestsCore;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Bridge to the region plugin. It reports the names of the regions at a
 * point, so that quest filters using {@code region:} can match. Without a
 * plugin those filters never match.
 *
 * <p>Soft dependency. The ShadowRegions provider is looked up by class name
 * through the Bukkit services manager, so it is never resolved at compile
 * time. When no such provider is registered, the bridge falls back to
 * WorldGuard; when that is absent too, it stays inactive and logs once.</p>
 */
public final class RegionBridge {

    /**
     * Used only to log the missing-plugin notice once.
     */
    private final QuestsCore core;

    /** The ShadowRegions provider, when present: {@code regionsAt(Location)}. */
    private Object shadow;
    private Method mRegionsAt;

    /** Whether the WorldGuard fallback is usable. */
    private boolean worldGuard;
    /**
     * Set once the missing-plugin notice is logged. detect() never resets it, so the notice
     * appears at most once per bridge, even across re-detections.
     */
    private boolean warned;
    private String status = "absent";

    public RegionBridge(QuestsCore core) {
        this.core = core;
    }

    /** The provider interfaces the region plugin can be registered under, probed in order. */
    private static final String[] SHADOW_REGIONS = {
            "net.lorletix.regions.api.RegionProvider",
            "net.lorletix.regions.api.ShadowRegionsAPI"
    };

    public void detect() {
        // Cleared first so a re-detection after a plugin leaves cannot keep a provider from the
        // previous run.
        shadow = null;
        mRegionsAt = null;
        worldGuard = false;

        // ShadowRegions always wins over WorldGuard. Interfaces are probed in array order, and the
        // first one with a registered provider and a resolvable regionsAt stops the search.
        for (String fqcn : SHADOW_REGIONS) {
            try {
                Class<?> api = Class.forName(fqcn);
                RegisteredServiceProvider<?> rsp = Bukkit.getServicesManager().getRegistration(api);
                if (rsp == null || rsp.getProvider() == null) continue;
                Object provider = rsp.getProvider();
                // Look the method up on the interface, or on the runtime
                // class if the interface does not declare it.
                mRegionsAt = methodOn(api, provider, "regionsAt", Location.class);
                shadow = provider;
                status = rsp.getPlugin() == null ? "ShadowRegions" : rsp.getPlugin().getName();
                return;
            } catch (Throwable ignored) {
                // Throwable also covers a missing class (ClassNotFoundException) and LinkageError.
                // Both fields are cleared so this interface leaves no half-set state before the
                // next one is probed.
                shadow = null;
                mRegionsAt = null;
            }
        }

        // Reached only when no ShadowRegions provider was usable. The plugin must also be enabled,
        // not just loaded.
        Plugin wg = Bukkit.getPluginManager().getPlugin("WorldGuard");
        if (wg != null && wg.isEnabled()) {
            worldGuard = true;
            status = "WorldGuard";
            return;
        }
        status = "absent";
    }

    /**
     * Resolves {@code method(params...)} on the interface,
     * or, failing that, on the runtime class of the provider.
     */
    private static Method methodOn(Class<?> api, Object provider, String method, Class<?>... params)
            throws NoSuchMethodException {
        try {
            return api.getMethod(method, params);
        } catch (NoSuchMethodException e) {
            // getMethod only finds public methods, including inherited ones.
            return provider.getClass().getMethod(method, params);
        }
    }

    public String status() {
        return status;
    }

    public boolean available() {
        return shadow != null || worldGuard;
    }

    /**
     * Names (lowercased) of regions at {@code location}. {@code List.of()} if
     * there is no plugin, nothing at that point, or the lookup fails.
     */
    public List<String> regionsAt(Location location) {
        if (location == null) return List.of();

        // The ShadowRegions provider takes precedence whenever detect() found one, even if
        // WorldGuard is also installed.
        if (shadow != null && mRegionsAt != null) {
            try {
                // Any failure, including an exception thrown inside the provider, yields an empty
                // list instead of propagating into quest matching.
                Object out = mRegionsAt.invoke(shadow, location);
                return lower(out);
            } catch (Throwable ignored) {
                return List.of();
            }
        }
        if (worldGuard) {
            try {
                return worldGuardRegions(location);
            } catch (Throwable ignored) {
                return List.of();
            }
        }
        if (!warned) {
            warned = true;
            core.logger().info("[regions] no region plugin installed: the 'region:' "
                    + "filters of the quests will never match.");
        }
        return List.of();
    }

    /**
     * WorldGuard region query by reflection, so WorldGuard is not needed at
     * compile time.
     */
    private List<String> worldGuardRegions(Location location) throws Exception {
        Class<?> wgClass = Class.forName("com.sk89q.worldguard.WorldGuard");
        Object wg = wgClass.getMethod("getInstance").invoke(null);
        Object platform = wg.getClass().getMethod("getPlatform").invoke(wg);
        Object container = platform.getClass().getMethod("getRegionContainer").invoke(platform);
        Object query = container.getClass().getMethod("createQuery").invoke(container);

        Class<?> bukkitAdapter = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter");
        Object weLocation = bukkitAdapter.getMethod("adapt", Location.class).invoke(null, location);
        Class<?> weLocationClass = Class.forName("com.sk89q.worldedit.util.Location");
        Object set = query.getClass().getMethod("getApplicableRegions", weLocationClass)
                .invoke(query, weLocation);
        Object regions = set.getClass().getMethod("getRegions").invoke(set);

        List<String> out = new ArrayList<>();
        // A result that is not a Set yields no names rather than an error.
        if (regions instanceof Set<?> s) {
            for (Object region : s) {
                Object id = region.getClass().getMethod("getId").invoke(region);
                // Locale.ROOT keeps the lowercasing independent of the server locale, so "Spawn"
                // always becomes "spawn". Null ids are skipped.
                if (id != null) out.add(String.valueOf(id).toLowerCase(Locale.ROOT));
            }
        }
        return out;
    }

    private static List<String> lower(Object out) {
        // A non-collection result, or null, gives an empty list. Null elements are dropped;
        // anything else is turned into text and lowercased.
        if (out instanceof Collection<?> c) {
            List<String> list = new ArrayList<>(c.size());
            for (Object o : c) if (o != null) list.add(String.valueOf(o).toLowerCase(Locale.ROOT));
            return list;
        }
        return List.of();
    }
}
