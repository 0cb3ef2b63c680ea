package net.lorletix.quests.metrics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.bstats.charts.SimplePie;

import org.bukkit.plugin.Plugin;

/** bStats metrics wrapper. Reporting starts only when our master flag allows it and a positive service id is in place;
 *  any failure while starting or stopping the library is caught so the plugin keeps running. */
public final class Metrics {

    /** The built-in bStats service id. */
    public static final int SERVICE_ID = 34316;

    /** The plugin handed to the library for lifecycle and logging. */
    private final Plugin plugin;

    /** The effective service id (a configured override, else [#SERVICE_ID]). */
    private final int serviceId;

    /** Whether metrics will actually start (master flag and service id). */
    private final boolean enabled;

    /** The charts queued before [start]; attached to the library only inside [start]. */
    private final Map<String, Supplier<String>> simpleCharts = new LinkedHashMap<>();

    /** The live library instance once started. */
    private volatile org.bstats.bukkit.Metrics official;

    /**
     * serviceId is stored as given (create passes it through effectiveId first), and enabled is
     * fixed here for the object's lifetime.
     */
    Metrics(final Plugin plugin, final int serviceId, final boolean wantedByOurConfig) {
        this.plugin = plugin;
        this.serviceId = serviceId;
        this.enabled = shouldStart(wantedByOurConfig, serviceId);
    }

    /** The effective service id for a configured override: the override when it is a real (positive) id, otherwise the
     *  built-in [#SERVICE_ID]. Visible for testing. */
    static int effectiveId(final int configuredId) {
        // For example, 0 or -5 gives 34316, and 1234 gives 1234.
        return configuredId > 0 ? configuredId : SERVICE_ID;
    }

    /** Whether metrics should start: the master flag opted in AND a real (positive) service id is in place. Visible for
     *  testing. */
    static boolean shouldStart(final boolean wantedByOurConfig, final int serviceId) {
        // Through create the id is always positive, so only the flag decides; the id check matters
        // only for direct constructor calls.
        return wantedByOurConfig && serviceId > 0;
    }

    /** Builds the metrics handle with the default service id. `wantedByOurConfig` is our own master flag: `false` forces
     *  metrics fully off. Charts are queued until [start].
     *
     *  @param plugin the owning plugin
     *  @param wantedByOurConfig our master metrics flag
     *  @return the metrics handle */
    public static Metrics create(final Plugin plugin, final boolean wantedByOurConfig) {
        return create(plugin, wantedByOurConfig, 0);
    }

    /** Builds the metrics handle with a configurable service id, `0` (or any non-positive value) meaning the built-in
     *  [#SERVICE_ID]. Charts are queued until [start].
     *
     *  @param plugin the owning plugin
     *  @param wantedByOurConfig our master metrics flag; `false` forces metrics fully off
     *  @param configuredId the configured service id, or `0` for the built-in default
     *  @return the metrics handle */
    public static Metrics create(final Plugin plugin, final boolean wantedByOurConfig, final int configuredId) {
        return new Metrics(plugin, effectiveId(configuredId), wantedByOurConfig);
    }

    /** Queues a custom chart (a bStats "simple pie" with a single string value). The supplier is evaluated at each report;
     *  the actual chart object is built only by [start], so registering one while disabled is harmless.
     *
     *  @param id chart id
     *  @param value supplier evaluated at each report
     *  @return this, for chaining */
    public Metrics chart(final String id, final Supplier<String> value) {
        // Reusing an id replaces the earlier supplier. Charts added after start are never
        // attached, because only start reads this map.
        simpleCharts.put(id, value);
        return this;
    }

    /**
     * True means start is allowed, not that reporting is running; see running().
     */
    public boolean enabled() { return enabled; }

    /** Whether metrics are currently running with a live bStats instance. */
    public boolean running() { return official != null; }

    /** Starts reporting if [enabled] and not already running — builds the bStats instance and attaches the queued charts.
     *  A failure here is caught and logged, never propagated: the plugin keeps running regardless. */
    public synchronized void start() {
        // Repeated calls are no-ops while running. After stop clears the instance, a later call
        // builds a fresh one.
        if (!enabled || official != null) return;
        try {
            org.bstats.bukkit.Metrics bstats =
                new org.bstats.bukkit.Metrics(plugin, serviceId);
            // The LinkedHashMap hands the charts over in registration order.
            for (Map.Entry<String, Supplier<String>> chart : simpleCharts.entrySet()) {
                bstats.addCustomChart(new SimplePie(chart.getKey(), chart.getValue()::get));
            }
            // Published only after full construction, so a partial instance is never visible to stop().
            official = bstats;
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().warning("bStats did not start (the plugin keeps running): " + e);
        }
    }

    /** Stops reporting if it is running, clearing the instance. A failure is swallowed: stopping is best-effort and must
     *  never disturb the plugin. */
    public synchronized void stop() {
        // The field is cleared before shutdown, so running() reads false even if shutdown throws,
        // and a second stop returns early.
        org.bstats.bukkit.Metrics toShutdown = official;
        official = null;
        if (toShutdown == null) return;
        try {
            toShutdown.shutdown();
        } catch (RuntimeException ignored) {
            // best effort — metrics must never take the plugin down
        }
    }
}
