package net.lorletix.quests;

import java.util.logging.Logger;

import net.lorletix.quests.core.command.CommandRegistry;
import net.lorletix.quests.core.config.ConfigService;
import net.lorletix.quests.core.diag.ErrorReporter;
import net.lorletix.quests.core.gui.TextInput;
import net.lorletix.quests.core.prompt.ChatPrompt;
import net.lorletix.quests.core.storage.Database;
import net.lorletix.quests.core.sync.SyncBus;
import net.lorletix.quests.core.task.Scheduler;
import net.lorletix.quests.core.text.MessageService;
import net.lorletix.quests.core.util.Keys;
import net.lorletix.quests.cycle.CycleService;
import net.lorletix.quests.delivery.DeliveryService;
import net.lorletix.quests.gui.editor.EditorService;
import net.lorletix.quests.integration.BattlePassBridge;
import net.lorletix.quests.integration.CommandBridge;
import net.lorletix.quests.integration.CrateBridge;
import net.lorletix.quests.integration.EconomyBridge;
import net.lorletix.quests.integration.ItemsBridge;
import net.lorletix.quests.integration.MobsBridge;
import net.lorletix.quests.integration.NpcBridge;
import net.lorletix.quests.integration.PermissionBridge;
import net.lorletix.quests.integration.PlaceholderBridge;
import net.lorletix.quests.integration.RegionBridge;
import net.lorletix.quests.integration.SkyBlockBridge;
import net.lorletix.quests.integration.SuiteBridge;
import net.lorletix.quests.integration.SuiteEventBridge;
import net.lorletix.quests.license.LicenseService;
import net.lorletix.quests.notify.BrandingService;
import net.lorletix.quests.notify.NotificationService;
import net.lorletix.quests.objective.ObjectiveBus;
import net.lorletix.quests.objective.ObjectiveTypes;
import net.lorletix.quests.objective.PlacedBlocks;
import net.lorletix.quests.objective.listener.BlockTracker;
import net.lorletix.quests.objective.listener.EntityTracker;
import net.lorletix.quests.objective.listener.ItemTracker;
import net.lorletix.quests.objective.listener.MovementTracker;
import net.lorletix.quests.objective.listener.PlayerTracker;
import net.lorletix.quests.objective.listener.StatisticTracker;
import net.lorletix.quests.objective.listener.TrackerManager;
import net.lorletix.quests.quest.QuestService;
import net.lorletix.quests.reward.ChoiceService;
import net.lorletix.quests.reward.RewardService;

import org.bukkit.plugin.Plugin;

/**
 * The plugin's core object. Holds every service the rest of the code reaches for.
 *
 * <p>Services are assembled in {@link #buildServices()}.
 */
public final class QuestsCore {

    private final Plugin plugin;
    private final Logger logger;
    private final Scheduler scheduler;
    private final ErrorReporter errors;
    private final ConfigService configs;
    private final Settings settings;
    private final MessageService messages;
    private final Keys keys;
    private final LicenseService licenses;
    private final CommandRegistry commands;
    private final ChatPrompt prompts;
    private final TextInput input;
    private final ObjectiveTypes objectiveTypes;

    /**
     * These are null until buildServices runs, and the accessors below return null before then.
     */
    private Database database;
    private SyncBus sync;
    private PlacedBlocks placed;
    private ObjectiveBus objectives;
    private TrackerManager trackers;
    private QuestService quests;
    private CycleService cycles;
    private RewardService rewards;
    private ChoiceService choices;
    private DeliveryService deliveries;
    private NotificationService notifications;
    private BrandingService branding;
    private EditorService editor;

    private EconomyBridge economy;
    private CrateBridge crates;
    private PermissionBridge permissions;
    private RegionBridge regions;
    private SkyBlockBridge skyblock;
    private ItemsBridge items;
    private MobsBridge mobs;
    private BattlePassBridge battlePass;
    private CommandBridge commandBridge;
    private PlaceholderBridge placeholders;
    private SuiteBridge suite;
    private SuiteEventBridge suiteEvents;
    private NpcBridge npcs;

    /**
     * Zero until startupMillis(long) is called.
     */
    private long startupMillis;

    /**
     * Fields are assigned in this order. LicenseService, ChatPrompt and TextInput receive this
     * core before commands, prompts, input and objectiveTypes are set, so their constructors would
     * see null from those accessors.
     */
    public QuestsCore(Plugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.scheduler = new Scheduler(plugin);
        this.errors = new ErrorReporter(logger);
        this.configs = new ConfigService(plugin);
        // Settings starts with its built-in defaults. Whatever was loaded into it before
        // buildServices decides the placed-block capacity.
        this.settings = new Settings();
        this.messages = new MessageService(configs);
        this.keys = new Keys(plugin);
        this.licenses = new LicenseService(this);
        this.commands = new CommandRegistry();
        this.prompts = new ChatPrompt(this);
        this.input = new TextInput(this);
        this.objectiveTypes = new ObjectiveTypes();
    }

    /**
     * Create the services and integration bridges, detect the integrations and register the
     * trackers.
     */
    public void buildServices() {
        // The capacity is read once, when the service is built. Loading the settings again later
        // does not resize it.
        this.placed = new PlacedBlocks(settings.placedBlocksLimit());
        // Each service receives this core while later fields are still unassigned. A constructor
        // that reaches for a service built after it gets null.
        this.objectives = new ObjectiveBus(this);
        this.trackers = new TrackerManager(this);
        this.quests = new QuestService(this);
        this.cycles = new CycleService(this);
        this.rewards = new RewardService(this);
        this.choices = new ChoiceService(this);
        this.deliveries = new DeliveryService(this);
        this.notifications = new NotificationService(this);
        this.branding = new BrandingService(this);
        this.editor = new EditorService(this);

        // Every bridge is constructed before any detect call, so detection can reach any other
        // bridge through the core.
        this.economy = new EconomyBridge(this);
        this.crates = new CrateBridge(this);
        this.permissions = new PermissionBridge(this);
        this.regions = new RegionBridge(this);
        this.skyblock = new SkyBlockBridge(this);
        this.items = new ItemsBridge(this);
        this.mobs = new MobsBridge(this);
        this.battlePass = new BattlePassBridge(this);
        this.commandBridge = new CommandBridge(this);
        this.placeholders = new PlaceholderBridge(this);
        this.suite = new SuiteBridge(this);
        this.suiteEvents = new SuiteEventBridge(this);
        this.npcs = new NpcBridge(this);

        // Only these ten bridges are detected here. Placeholders, suite and suite events are
        // constructed but not detected in this method.
        economy.detect();
        crates.detect();
        permissions.detect();
        regions.detect();
        skyblock.detect();
        items.detect();
        mobs.detect();
        battlePass.detect();
        commandBridge.detect();
        npcs.detect();

        // Trackers are added after detection, so they start with the integrations already
        // resolved. The NPC bridge is also registered as a tracker.
        trackers.add(new BlockTracker(this));
        trackers.add(new EntityTracker(this));
        trackers.add(new ItemTracker(this));
        trackers.add(new PlayerTracker(this));
        trackers.add(new MovementTracker(this));
        trackers.add(new StatisticTracker(this));
        trackers.add(npcs);
    }

    /** Load rewards, quests and NPCs, then start the cycles. */
    public void loadContent() {
        // Needs buildServices first, or every field here is null. Rewards load before quests and
        // NPCs, and cycles start only after all content is loaded.
        rewards.load();
        quests.load();
        npcs.load();
        cycles.start();
    }

    public Plugin plugin() { return plugin; }

    public Logger logger() { return logger; }

    public String version() { return plugin.getPluginMeta().getVersion(); }

    public Scheduler scheduler() { return scheduler; }

    public ErrorReporter errors() { return errors; }

    public ConfigService configs() { return configs; }

    public Settings settings() { return settings; }

    public MessageService messages() { return messages; }

    public Keys keys() { return keys; }

    public LicenseService licenses() { return licenses; }

    public CommandRegistry commands() { return commands; }

    public ChatPrompt prompts() { return prompts; }

    public TextInput input() { return input; }

    public ObjectiveTypes objectiveTypes() { return objectiveTypes; }

    /**
     * The database and sync bus are never created here. They stay null until their setters are
     * called.
     */
    public Database database() { return database; }

    public void database(Database value) { this.database = value; }

    public SyncBus sync() { return sync; }

    public void sync(SyncBus value) { this.sync = value; }

    public PlacedBlocks placed() { return placed; }

    public ObjectiveBus objectives() { return objectives; }

    public TrackerManager trackers() { return trackers; }

    public QuestService quests() { return quests; }

    public CycleService cycles() { return cycles; }

    public RewardService rewards() { return rewards; }

    public ChoiceService choices() { return choices; }

    public DeliveryService deliveries() { return deliveries; }

    public NotificationService notifications() { return notifications; }

    public BrandingService branding() { return branding; }

    public EditorService editor() { return editor; }

    public EconomyBridge economy() { return economy; }

    public CrateBridge crates() { return crates; }

    public PermissionBridge permissions() { return permissions; }

    public RegionBridge regions() { return regions; }

    public SkyBlockBridge skyblock() { return skyblock; }

    public ItemsBridge items() { return items; }

    public MobsBridge mobs() { return mobs; }

    public BattlePassBridge battlePass() { return battlePass; }

    public CommandBridge commandBridge() { return commandBridge; }

    public PlaceholderBridge placeholders() { return placeholders; }

    public SuiteBridge suite() { return suite; }

    public SuiteEventBridge suiteEvents() { return suiteEvents; }

    public NpcBridge npcs() { return npcs; }

    public long startupMillis() { return startupMillis; }

    public void startupMillis(long value) { this.startupMillis = value; }
}
