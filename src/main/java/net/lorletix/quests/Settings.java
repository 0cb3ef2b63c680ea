package net.lorletix.quests;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.lorletix.quests.core.config.ConfigFile;
import net.lorletix.quests.core.text.TimeUtil;

/**
 * Typed settings read from the main configuration, with defaults for anything missing.
 */
public final class Settings {

    // cycles
    private ZoneId zone = ZoneId.systemDefault();
    /**
     * These defaults hold until load reads a config, and also when a value there is missing.
     */
    private LocalTime resetTime = LocalTime.MIDNIGHT;
    private DayOfWeek weekStart = DayOfWeek.MONDAY;

    // worlds
    private final Set<String> worldWhitelist = new LinkedHashSet<>();
    private final Set<String> worldBlacklist = new LinkedHashSet<>();

    // anti-abuse
    private boolean antiAfk = true;
    /**
     * 300,000 ms is 5 minutes.
     */
    private long afkMillis = 300_000L;
    private int rateLimitPerSecond = 60;
    private boolean antiFarmSpawners = true;
    private boolean antiFarmPlacedBlocks = true;
    /**
     * The default of 20,000 sits inside the 256 to 500,000 bounds that load passes.
     */
    private int placedBlocksLimit = 20_000;

    // quests
    private boolean autoClaim;
    private boolean refundDeliveries = true;
    private int questKeepDays = 30;

    // messages
    private boolean announceProgress = true;
    /**
     * 2,000 ms is 2 seconds between progress messages.
     */
    private long progressCooldownMillis = 2_000L;
    private boolean announceReset = true;
    private boolean announceRewards = true;
    private boolean announceOnJoin = true;
    private boolean completeTitle = true;
    private String completeSound = "entity.player.levelup 0.7 1.2";
    private int barLength = 20;
    private String barFull = "|";
    private String barEmpty = "|";

    // storage
    private long flushIntervalMillis = 30_000L;
    private boolean historyEnabled = true;
    private int historyKeepDays = 90;

    // sync
    private String syncMode = "AUTO";
    private boolean syncPrimary = true;
    private String syncServerId = "auto";
    private long syncPollMillis = 3_000L;
    /**
     * 3,600,000 ms is 1 hour.
     */
    private long syncKeepMillis = 3_600_000L;

    // integrations
    private boolean suiteEnabled = true;
    private String crateGiveCommand = "";
    private String permissionGrantCommand = "";

    // editor
    private boolean editorEnabled = true;
    private String editorFolder = "editor";
    /**
     * 120,000 ms is 2 minutes.
     */
    private long inputTimeoutMillis = 120_000L;

    // branding
    private boolean brandingEnabled = true;

    // metrics
    private boolean metricsEnabled = true;
    /**
     * Zero until a plugin id is configured.
     */
    private int metricsPluginId;

    /** Load every value from the given file, with defaults for anything missing. */
    public void load(ConfigFile config) {
        // A null config leaves every current value unchanged, whether defaults or earlier loaded
        // values.
        if (config == null) {
            return;
        }
        // The default "system" is handed to TimeUtil, which decides the zone it maps to.
        zone = TimeUtil.zone(config.getString("cycles.timezone", "system"));
        resetTime = TimeUtil.time(config.getString("cycles.reset-at", "00:00"), LocalTime.MIDNIGHT);
        weekStart = TimeUtil.dayOfWeek(config.getString("cycles.week-starts-on", "MONDAY"), DayOfWeek.MONDAY);

        // Clearing first makes a reload drop worlds removed from the config, not merely add new
        // ones.
        worldWhitelist.clear();
        worldBlacklist.clear();
        for (String world : config.getStringList("worlds.only")) {
            // Names are stored lower-cased because worldAllowed matches case-insensitively.
            // "World" and "world" collapse into one entry.
            worldWhitelist.add(world.toLowerCase(Locale.ROOT));
        }
        for (String world : config.getStringList("worlds.except")) {
            worldBlacklist.add(world.toLowerCase(Locale.ROOT));
        }

        antiAfk = config.getBool("anti-abuse.ignore-afk", true);
        afkMillis = config.getMillis("anti-abuse.afk-after", 300_000L);
        // The last two arguments are the allowed bounds, here 0 to 10,000.
        rateLimitPerSecond = config.getInt("anti-abuse.max-events-per-second", 60, 0, 10_000);
        antiFarmSpawners = config.getBool("anti-abuse.ignore-spawner-mobs", true);
        antiFarmPlacedBlocks = config.getBool("anti-abuse.ignore-placed-blocks", true);
        placedBlocksLimit = config.getInt("anti-abuse.placed-blocks-memory", 20_000, 256, 500_000);

        autoClaim = config.getBool("quests.auto-claim", false);
        refundDeliveries = config.getBool("quests.deliver.refund-on-cancel", true);
        questKeepDays = config.getInt("quests.keep-history-days", 30, 0, 3650);

        announceProgress = config.getBool("messages.announce-progress", true);
        progressCooldownMillis = config.getMillis("messages.progress-cooldown", 2_000L);
        announceReset = config.getBool("messages.announce-reset", true);
        announceRewards = config.getBool("messages.announce-rewards", true);
        announceOnJoin = config.getBool("messages.announce-on-join", true);
        completeTitle = config.getBool("messages.complete-title", true);
        completeSound = config.getString("messages.complete-sound", "entity.player.levelup 0.7 1.2");
        barLength = config.getInt("messages.bar.length", 20, 4, 60);
        barFull = config.getString("messages.bar.full", "|");
        barEmpty = config.getString("messages.bar.empty", "|");

        flushIntervalMillis = config.getMillis("storage.flush-interval", 30_000L);
        historyEnabled = config.getBool("storage.history.enabled", true);
        historyKeepDays = config.getInt("storage.history.keep-days", 90, 0, 3650);

        // Trimmed and upper-cased, so " auto " in the file compares equal to "AUTO".
        syncMode = config.getString("storage.sync.mode", "AUTO").trim().toUpperCase(Locale.ROOT);
        syncPrimary = config.getBool("storage.sync.primary", true);
        syncServerId = config.getString("storage.sync.server-id", "auto");
        syncPollMillis = config.getMillis("storage.sync.poll-interval", 3_000L);
        syncKeepMillis = config.getMillis("storage.sync.keep-messages", 3_600_000L);

        suiteEnabled = config.getBool("integrations.suite.enabled", true);
        crateGiveCommand = config.getString("integrations.crates.give-command", "");
        permissionGrantCommand = config.getString("integrations.permissions.grant-command", "");

        editorEnabled = config.getBool("editor.enabled", true);
        editorFolder = config.getString("editor.file", "editor");
        inputTimeoutMillis = config.getMillis("editor.answer-timeout", 120_000L);

        // This flag lives under the messages section, not under a branding key.
        brandingEnabled = config.getBool("messages.free-credit-line", true);

        metricsEnabled = config.getBool("metrics.enabled", true);
        metricsPluginId = config.getInt("metrics.plugin-id", 0, 0, 100_000);
    }

    public ZoneId zone() { return zone; }

    public LocalTime resetTime() { return resetTime; }

    public DayOfWeek weekStart() { return weekStart; }

    /** Whether quests may run in this world. The whitelist wins over the blacklist if both are set. */
    public boolean worldAllowed(String world) {
        // An unknown (null) world is always allowed.
        if (world == null) {
            return true;
        }
        String name = world.toLowerCase(Locale.ROOT);
        // A non-empty whitelist makes the blacklist irrelevant. For example, with only [world] and
        // except [world], "world" is allowed and "nether" is refused.
        if (!worldWhitelist.isEmpty()) {
            return worldWhitelist.contains(name);
        }
        return !worldBlacklist.contains(name);
    }

    /**
     * Each call returns a new unmodifiable copy in config order, so callers cannot change the
     * stored set.
     */
    public List<String> worldWhitelist() { return List.copyOf(worldWhitelist); }

    public List<String> worldBlacklist() { return List.copyOf(worldBlacklist); }

    public boolean antiAfk() { return antiAfk; }

    public long afkMillis() { return afkMillis; }

    public int rateLimitPerSecond() { return rateLimitPerSecond; }

    public boolean antiFarmSpawners() { return antiFarmSpawners; }

    public boolean antiFarmPlacedBlocks() { return antiFarmPlacedBlocks; }

    public int placedBlocksLimit() { return placedBlocksLimit; }

    public boolean autoClaim() { return autoClaim; }

    public boolean refundDeliveries() { return refundDeliveries; }

    public int questKeepDays() { return questKeepDays; }

    public boolean announceProgress() { return announceProgress; }

    public long progressCooldownMillis() { return progressCooldownMillis; }

    public boolean announceReset() { return announceReset; }

    public boolean announceRewards() { return announceRewards; }

    public boolean announceOnJoin() { return announceOnJoin; }

    public boolean completeTitle() { return completeTitle; }

    public String completeSound() { return completeSound; }

    public int barLength() { return barLength; }

    public String barFull() { return barFull; }

    public String barEmpty() { return barEmpty; }

    public long flushIntervalMillis() { return flushIntervalMillis; }

    public boolean historyEnabled() { return historyEnabled; }

    public int historyKeepDays() { return historyKeepDays; }

    public String syncMode() { return syncMode; }

    public boolean syncPrimary() { return syncPrimary; }

    public String syncServerId() { return syncServerId; }

    public long syncPollMillis() { return syncPollMillis; }

    public long syncKeepMillis() { return syncKeepMillis; }

    public boolean suiteEnabled() { return suiteEnabled; }

    public String crateGiveCommand() { return crateGiveCommand; }

    public String permissionGrantCommand() { return permissionGrantCommand; }

    public boolean editorEnabled() { return editorEnabled; }

    public String editorFolder() { return editorFolder; }

    public long inputTimeoutMillis() { return inputTimeoutMillis; }

    public boolean brandingEnabled() { return brandingEnabled; }

    public boolean metricsEnabled() { return metricsEnabled; }

    public int metricsPluginId() { return metricsPluginId; }
}
