package net.lorletix.quests.integration;

import java.lang.reflect.Method;
import java.util.UUID;

import net.lorletix.quests.QuestsCore;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Bridge to the island plugin. It reports the island level of a player;
 * without the bridge the level is always zero.
 *
 * <p>Soft dependency by name: the island plugins (SkyBlock, AcidIsland,
 * OneBlock) register their provider as a Bukkit service under one of the
 * interfaces in {@link #APIS}. The providers are probed one by one; when a
 * class is absent, the {@link Throwable} (including {@link LinkageError}) is
 * caught and the next one is probed. When no island plugin is installed, the
 * bridge stays inactive.</p>
 */
public final class SkyBlockBridge {

    /** Provider interfaces, probed in this order. */
    private static final String[] APIS = {
            "net.lorletix.skyblock.api.IslandProvider",
            "net.lorletix.acidisland.api.IslandProvider",
            "net.lorletix.oneblock.api.IslandProvider",
            "net.lorletix.skyblock.api.ShadowSkyBlockAPI",
            "net.lorletix.acidisland.api.ShadowAcidIslandAPI",
            "net.lorletix.oneblock.api.ShadowOneBlockAPI"
    };

    private final QuestsCore core;

    /** Provider found and usable. */
    private Object api;
    /** {@code islandLevel(UUID)}, when the provider offers the level directly. */
    private Method mIslandLevel;
    /** Companions when {@code islandLevel} is not available. */
    private Method mIslandOf;
    private Method mLevelOf;

    private String status = "absent";

    public SkyBlockBridge(QuestsCore core) {
        this.core = core;
    }

    /** Looks up the current provider. Idempotent. */
    public void detect() {
        // Reset first, so a provider that has left is dropped and available() turns false if
        // nothing is found.
        api = null;
        mIslandLevel = null;
        mIslandOf = null;
        mLevelOf = null;
        // The first usable provider wins. A provider that offers neither way of reading the level
        // is skipped, and the next interface is probed.
        for (String fqcn : APIS) {
            try {
                // This local shadows the field, hence this.api below.
                Class<?> api = Class.forName(fqcn);
                RegisteredServiceProvider<?> rsp = Bukkit.getServicesManager().getRegistration(api);
                if (rsp == null || rsp.getProvider() == null) continue;
                Object provider = rsp.getProvider();
                if (readLevel(api, provider)) {
                    this.api = provider;
                    // Without an owning plugin, the simple interface name is used, e.g.
                    // "net.lorletix.skyblock.api.IslandProvider" gives "IslandProvider".
                    this.status = rsp.getPlugin() == null
                            ? fqcn.substring(fqcn.lastIndexOf('.') + 1)
                            : rsp.getPlugin().getName();
                    return;
                }
            } catch (Throwable ignored) {
                // provider class not usable on this server
                api = null;
            }
        }
        this.status = "absent";
    }

    /**
     * Resolves how to read the island level from the provider: directly via
     * {@code islandLevel(UUID)}, or via {@code islandOf(UUID)} followed by
     * {@code levelOf(String)}. Returns false if neither is available.
     */
    private boolean readLevel(Class<?> api, Object provider) {
        try {
            // The direct method is preferred. When it is found, mIslandOf and mLevelOf stay null
            // as detect() left them.
            mIslandLevel = methodOn(api, provider, "islandLevel", UUID.class);
            return true;
        } catch (NoSuchMethodException ignored) {
            mIslandLevel = null;
        }
        try {
            mIslandOf = methodOn(api, provider, "islandOf", UUID.class);
            // Both companions are needed. If either is missing, both are cleared so no half pair
            // survives.
            mLevelOf = methodOn(api, provider, "levelOf", String.class);
            return true;
        } catch (NoSuchMethodException ignored) {
            mIslandOf = null;
            mLevelOf = null;
            return false;
        }
    }

    /** Resolves {@code method} on the interface, or on the runtime class. */
    private static Method methodOn(Class<?> api, Object provider, String method, Class<?>... params)
            throws NoSuchMethodException {
        try {
            return api.getMethod(method, params);
        } catch (NoSuchMethodException e) {
            return provider.getClass().getMethod(method, params);
        }
    }

    public boolean available() {
        // Checking mLevelOf is enough for the pair, since readLevel sets or clears mIslandOf and
        // mLevelOf together.
        return api != null && (mIslandLevel != null || mLevelOf != null);
    }

    public String status() {
        return status;
    }

    /**
     * Level of the island of {@code player}. Zero for anything that fails:
     * no provider, no island, or a provider that throws.
     */
    public long islandLevel(UUID player) {
        if (!available() || player == null) return 0L;
        try {
            if (mIslandLevel != null) {
                Object v = mIslandLevel.invoke(api, player);
                // Any Number is accepted and truncated by longValue(), e.g. Integer 12 gives 12
                // and Double 12.7 gives 12. Any other result counts as 0.
                return v instanceof Number n ? n.longValue() : 0L;
            }
            Object islandId = mIslandOf.invoke(api, player);
            // A null or blank island id means no island, so levelOf is not called.
            if (islandId == null || String.valueOf(islandId).isBlank()) return 0L;
            // The id is always passed as text, whatever type islandOf returned.
            Object v = mLevelOf.invoke(api, String.valueOf(islandId));
            return v instanceof Number n ? n.longValue() : 0L;
        } catch (Throwable ignored) {
            return 0L;
        }
    }
}
