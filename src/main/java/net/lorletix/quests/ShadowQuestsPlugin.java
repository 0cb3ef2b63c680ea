/*
 * Starts and stops a quest plugin whose features all live in a QuestsCore held in a field; this
 * class only orders the start-up, shutdown and reload steps. onEnable loads configs and settings,
 * opens the database (disabling the plugin if that fails), builds services, the network sync bus
 * and content, then registers listeners, optional integrations, commands, the public API service
 * and periodic tasks, and logs a banner. Periodic tasks read outside values on a global or async
 * timer, then hand per-player work to that player's entity task, which checks again that the
 * player is online. onDisable closes menus, unregisters, cancels timers, saves pending data and
 * closes the database, while reloadEverything reruns config, message and content loading on the
 * global scheduler.
 */
package net.lorletix.quests;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.net.InetAddress;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.lorletix.quests.api.ShadowQuestsAPI;
import net.lorletix.quests.api.ShadowQuestsProvider;
import net.lorletix.quests.command.AdminCommand;
import net.lorletix.quests.command.AnswerCommand;
import net.lorletix.quests.command.QuestCommand;
import net.lorletix.quests.core.config.ConfigFile;
import net.lorletix.quests.core.gui.MenuManager;
import net.lorletix.quests.core.storage.Database;
import net.lorletix.quests.core.sync.SyncBus;
import net.lorletix.quests.listener.PlayerListener;
import net.lorletix.quests.metrics.Metrics;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/** La coque pluggable. Tout le fonctionnel vit dans QuestsCore. */
public final class ShadowQuestsPlugin extends JavaPlugin {

    /**
     * Set once at the start of onEnable and never replaced; it is null only if onEnable did not
     * reach that point, which onDisable checks before touching it.
     */
    private QuestsCore core;
    /**
     * Stays null when onEnable returns early after a database failure, hence the null check in
     * onDisable.
     */
    private Metrics metrics;

    @Override
    public void onEnable() {
        net.lorletix.quests.LicenseFile.ensure(getDataFolder(), "ShadowQuests", "shadowquests", getLogger());
        // Taken after the licence file step, so that step is not counted in the start-up time
        // shown in the banner.
        long t0 = System.currentTimeMillis();
        this.core = new QuestsCore(this);

        // 1. Configurations : chargées et vérifiées avant qu'un service ne s'en serve.
        core.configs().load();
        // Problems are only logged; start-up goes on with whatever the configs produced.
        List<String> configIssues = core.configs().problems();
        if (!configIssues.isEmpty()) {
            getLogger().warning("Problems in the configuration (" + configIssues.size() + "):");
            for (String line : configIssues) getLogger().warning("  " + line);
        }
        ConfigFile main = core.configs().main();

        // 2. Options, langue par défaut, licence
        core.settings().load(main);
        core.messages().load();
        core.licenses().start();

        // Le stockage distant est Premium : sans licence, ce démarrage bascule sur le fichier local.
        // Le réglage n'est changé qu'en mémoire pour ce démarrage.
        if (!core.licenses().feature("MySQL", core.licenses().limits().mysql())
                && main != null && main.getBool("storage.mysql.enabled", false)) {
            getLogger().info("[free] MySQL is a Premium feature: this start uses the local file. "
                    + "The config is not touched, and with a licence MySQL starts again by itself.");
            // This must happen before the Database is built below from the same main object, so
            // the Database sees MySQL switched off.
            main.set("storage.mysql.enabled", false);
        }

        // 3. Stockage : sans base, le plugin ne démarre pas.
        try {
            // Any exception while opening storage ends start-up here, before services, listeners
            // or tasks exist.
            core.database(new Database(this, main));
        } catch (Exception ex) {
            getLogger().severe("Could not open the database: " + ex.getMessage());
            getLogger().severe("ShadowQuests does not start. Nothing has been written.");
            // Disabling runs onDisable with core set but no database, metrics or tasks yet, which
            // is why the shutdown path checks each part for null.
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // Order matters: services exist before openSyncBus reads settings, licences and the
        // database, and content is loaded before the sync handlers are attached and the bus is
        // started.
        core.buildServices();
        core.sync(openSyncBus());
        core.loadContent();
        wireSync();
        core.sync().start();

        // 4. Listeners
        PluginManager pm = Bukkit.getPluginManager();
        // Menu clicks are handled by a fresh MenuManager instance, while closing open menus goes
        // through its static closeAll.
        pm.registerEvents(new MenuManager(), this);
        pm.registerEvents(core.input(), this);
        pm.registerEvents(new PlayerListener(core), this);

        // 5. ShadowSuite et intégrations optionnelles : un échec ne bloque pas le démarrage
        try {
            pm.registerEvents(core.suite(), this);
            core.suite().enable();
            core.suiteEvents().install();
            core.placeholders().install();
        } catch (Throwable t) {
            getLogger().warning("An optional integration did not start: " + t);
        }

        // 6. Commandes, recâblées quand le Command API arrive
        core.commands().add(new QuestCommand(core));
        core.commands().add(new AdminCommand(core, this));
        core.commands().add(new AnswerCommand(core));
        // The handler runs when Paper delivers the COMMANDS lifecycle event, not now; only then
        // are the real labels known, so messages receive them inside the handler.
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            core.commands().flush(event.registrar());
            // Les commandes sont câblées : les libellés définitifs sont connus et passés aux messages.
            core.messages().labels(core.commands().labelOf("shadowquests"),
                                   core.commands().labelOf("sqadmin"));
            // Runs after the labels are passed to messages, so the logged labels are the final
            // ones.
            reportCommandLabels();
        });

        // 7. API publique
        ShadowQuestsAPI api = new ShadowQuestsProvider(core);
        // Removed again by unregisterAll in onDisable.
        Bukkit.getServicesManager().register(ShadowQuestsAPI.class, api, this, ServicePriority.Normal);

        // 8. Tâches périodiques
        startTasks();

        // Measured before the delayed NPC task and metrics, so neither counts toward the start-up
        // time.
        long took = System.currentTimeMillis() - t0;
        core.startupMillis(took);
        banner(took);

        // Les intégrations sont relues un peu plus tard : si la ligne a changé, elle est réaffichée.
        final String beforeIntegrations = integrationLine();
        // Runs once after 60 ticks, three seconds at 20 ticks per second; NPC detection and
        // loading happen only here, so the banner shows the NPC status from before detection.
        core.scheduler().globalLater(() -> {
            core.npcs().detect();
            core.npcs().load();
            String after = integrationLine();
            // The line is printed again only when some status text changed.
            if (!after.equals(beforeIntegrations)) {
                getLogger().info("Integrations: " + after);
            }
        }, 60L);

        // 9. Métriques : édition et stockage.
        this.metrics = Metrics.create(this, core.settings().metricsEnabled(), core.settings().metricsPluginId());
        // Lower-casing with Locale.ROOT keeps the tier name independent of the server's locale.
        metrics.chart("edition", () -> core.licenses().tier().name().toLowerCase(Locale.ROOT));
        metrics.chart("storage", () -> core.database().usingLocalFile() ? "local H2" : "MySQL");
        metrics.start();
    }

    /** Affiche les libellés de commande réellement enregistrés, et ceux qui n'ont pas pu l'être. */
    private void reportCommandLabels() {
        // These labels were set by the COMMANDS handler just before this call.
        getLogger().info("Commands: /" + core.messages().label() + " for players, /"
                + core.messages().adminLabel() + " for staff.");
        // Libellés déjà pris par un autre plugin.
        for (Map.Entry<String, Set<String>> lost : core.commands().lost().entrySet()) {
            // A command that got all its labels has an empty set and is not reported.
            if (lost.getValue().isEmpty()) continue;
            getLogger().warning("Command /" + lost.getKey() + ": did not obtain "
                    + String.join(", ", lost.getValue())
                    + " (another plugin already has them). The other labels work.");
        }
        // Conflits avec les autres plugins.
        for (String clash : core.commands().conflicts()) getLogger().warning(clash);
    }

    // =========================================================================
    //  RÉSEAU
    // =========================================================================

    private SyncBus openSyncBus() {
        // En mode auto, la synchro s'active dès qu'une base partagée est branchée.
        // La synchro réseau entre serveurs est Premium.
        String mode = core.settings().syncMode();
        // Only these six words force the mode; any other value, including auto, uses the storage
        // test, so a local file means no sync and shared storage means sync.
        boolean on = switch (mode) {
            case "ON", "TRUE", "YES" -> true;
            case "OFF", "FALSE", "NO" -> false;
            default -> !core.database().usingLocalFile(); // auto : synchro si une base partagée est branchée
        };
        // The licence can only switch sync off, never on.
        if (on && !core.licenses().feature("quests across several servers", core.licenses().limits().network())) {
            on = false;
        }
        return new SyncBus(core, on, core.settings().syncPrimary(),
                serverId(), core.settings().syncPollMillis(), core.settings().syncKeepMillis());
    }

    private String serverId() {
        String configured = core.settings().syncServerId();
        // A configured id is used unless it is blank or auto in any case, and is cut to its first
        // 48 characters.
        if (configured != null && !configured.isBlank() && !configured.equalsIgnoreCase("auto")) {
            return configured.length() > 48 ? configured.substring(0, 48) : configured;
        }
        String host;
        // If the host name cannot be read, the id becomes server plus the port.
        try { host = InetAddress.getLocalHost().getHostName(); } catch (Exception e) { host = "server"; }
        String id = host + "-" + Bukkit.getPort();
        // Keeps the last 48 characters so the port suffix survives; a 60-character host plus
        // -25565 gives 66 characters, and the first 18 are dropped.
        return id.length() > 48 ? id.substring(id.length() - 48) : id;
    }

    private void wireSync() {
        SyncBus bus = core.sync();
        // Les quêtes ont été modifiées sur un autre serveur : on les recharge ici aussi.
        bus.on("quests", payload -> core.scheduler().global(() -> {
            core.configs().load();
            core.loadContent();
            // Runs after configs and content are reread, so the quest service sees the new
            // content.
            core.quests().onRemoteReload();
            getLogger().info("Network: the quests changed on another server, reloaded.");
        }));
        bus.on("cycle", payload -> core.scheduler().global(() -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                // The player may leave between scheduling and running, so online status is checked
                // again inside the entity task.
                core.scheduler().entity(player, () -> { if (player.isOnline()) core.quests().ensureAssigned(player); });
            }
        }));
        // Reuses the reload path without a follow-up action.
        bus.on("reload", payload -> core.scheduler().global(this::reloadEverything));
    }

    // =========================================================================
    //  TÂCHES
    // =========================================================================

    private void startTasks() {
        // Async timers here take milliseconds, as the cleanup timer shows; the interval is both
        // the first delay and the period.
        long flush = core.settings().flushIntervalMillis();
        core.scheduler().asyncTimer(() -> {
            try { core.quests().flush(); } catch (Exception ex) { core.errors().report(ex, "flush to database"); }
        }, flush, flush);

        // Global timers take ticks: 20 × 60 = 1200 ticks, one minute at 20 ticks per second.
        core.scheduler().globalTimer(() -> {
            try {
                core.cycles().tick();
                core.input().sweep();
            } catch (Exception ex) { core.errors().report(ex, "minute tick"); }
        }, 20L * 60, 20L * 60);

        // 600 ticks, every 30 seconds, each player is checked on their own entity task.
        core.scheduler().globalTimer(() -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                core.scheduler().entity(player, () -> {
                    try { if (player.isOnline()) core.quests().ensureAssigned(player); }
                    catch (Exception ex) { core.errors().report(ex, "cycle check"); }
                });
            }
        }, 20L * 30, 20L * 30);

        // Whether sync is on is fixed at start-up; a later reload does not add or remove this
        // polling timer.
        if (core.sync().enabled()) {
            long poll = core.sync().pollMillis();
            core.scheduler().asyncTimer(() -> {
                try { core.sync().poll(); }
                catch (Exception ex) { core.errors().report(ex, "network read"); }
            }, poll, poll);
        }

        // Niveau d'île : sondé si SkyBlock est branché et qu'une quête s'en sert.
        if (core.skyblock().available()) {
            core.scheduler().globalTimer(() -> {
                try {
                    // Checked on every run, so quests added by a reload are picked up at the next
                    // minute without restarting the timer.
                    if (!core.quests().anyQuestUses("island_level")) return;
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        long level = core.skyblock().islandLevel(player.getUniqueId());
                        // Players with no level or a zero level get no objective event.
                        if (level <= 0) continue;
                        core.scheduler().entity(player, () -> {
                            if (player.isOnline()) core.objectives().fire(player, "island_level", level);
                        });
                    }
                } catch (Exception ex) { core.errors().report(ex, "island level read"); }
            }, 20L * 60, 20L * 60);
        }

        // Palier du pass, valeur du portefeuille et soldes de jetons partagent une seule tâche :
        // on ne lit que ce qu'une quête utilise, et rien si aucune n'en a besoin.
        core.scheduler().globalTimer(() -> {
            try {
                // Each source is read only if its integration is present and at least one quest
                // uses the matching objective.
                boolean wantsTier = core.battlePass().available() && core.quests().anyQuestUses("pass_tier");
                boolean wantsWorth = core.economy().hasMarket() && core.quests().anyQuestUses("portfolio_value");
                List<String> tokenIds = core.economy().hasTokens() && core.quests().anyQuestUses("token_hold")
                        ? core.economy().tokenIds() : List.of();
                // With nothing wanted, the run returns before looking at any player.
                if (!wantsTier && !wantsWorth && tokenIds.isEmpty()) return;
                for (Player player : Bukkit.getOnlinePlayers()) {
                    // Lecture d'abord, puis envoi sur le thread du joueur.
                    long tier = wantsTier ? core.battlePass().tier(player.getUniqueId()) : 0;
                    // Tier and worth are read on the timer's thread and copied into locals for the
                    // entity task, whereas token balances are read inside the entity task.
                    long worth = wantsWorth ? core.economy().netWorth(player.getUniqueId()) : 0;
                    core.scheduler().entity(player, () -> {
                        if (!player.isOnline()) return;
                        if (tier > 0) core.objectives().fire(player, "pass_tier", tier);
                        if (worth > 0) core.objectives().fire(player, "portfolio_value", worth);
                        // Chaque solde est envoyé avec le jeton et la position du joueur.
                        for (String token : tokenIds) {
                            long held = core.economy().tokenBalance(player.getUniqueId(), token);
                            // Token objectives go through named with the token id and the player's
                            // current location, unlike the tier and worth events.
                            if (held > 0) core.objectives().named(player, "token_hold", held, token,
                                                                  player.getLocation());
                        }
                    });
                }
            } catch (Exception ex) { core.errors().report(ex, "balance read"); }
        }, 20L * 60, 20L * 60);

        // Nettoyage : asynchrone, première passe après une heure, puis une fois par jour.
        core.scheduler().asyncTimer(() -> {
            try {
                // Both limits are reread on every run, so a reload changes them without a restart.
                core.quests().purge(core.settings().questKeepDays());
                if (core.settings().historyKeepDays() > 0) {
                    // History is kept forever when the setting is zero or less; otherwise days
                    // become milliseconds, 30 days giving 2,592,000,000, with the long literal
                    // keeping the product in long range.
                    core.rewards().purge(core.settings().historyKeepDays() * 86_400_000L);
                }
                core.sync().purge();
            } catch (Exception ex) { core.errors().report(ex, "cleanup"); }
        }, 60L * 60 * 1000, 24L * 60 * 60 * 1000);
    }

    /** Résumé des plugins tiers détectés. */
    private String integrationLine() {
        // Called at start-up and again after NPC detection; any change in this text causes it to
        // be logged again.
        return "Economy=" + core.economy().status()
             + " | Permissions=" + core.permissions().status()
             + " | Regions=" + core.regions().status()
             + " | Crate=" + core.crates().status()
             + " | Pass=" + core.battlePass().status()
             + " | ShadowCommand=" + core.commandBridge().status()
             + " | SkyBlock=" + core.skyblock().status()
             + " | NPC=" + core.npcs().status()
             + " | Item=" + core.items().status()
             + " | Mob=" + core.mobs().status()
             + " | Papi=" + core.placeholders().status()
             + " | Events=" + core.suiteEvents().status();
    }

    @Override
    public void onDisable() {
        // Metrics are stopped even when core was never created.
        if (metrics != null) metrics.stop();
        if (core == null) return;

        // Les menus ouverts sont fermés avant l'arrêt des services et de la base.
        try { MenuManager.closeAll(core.scheduler()); } catch (Throwable ignored) {}

        // Removes the public API registered during start-up.
        Bukkit.getServicesManager().unregisterAll(this);
        if (core.trackers() != null) core.trackers().unregisterAll();
        // Timers are cancelled before the final save below.
        core.scheduler().cancelAll();

        // Désinscription des placeholders.
        try { if (core.placeholders() != null) core.placeholders().uninstall(); } catch (Throwable ignored) {}

        try {
            // Récompenses de choix en attente livrées d'abord, puis le flush.
            if (core.choices() != null) core.choices().deliverPending();
            if (core.quests() != null) core.quests().flush();
        } catch (Exception ex) {
            getLogger().severe("Could not save on shutdown: " + ex.getMessage());
        }
        if (core.database() != null) core.database().close();
        getLogger().info("ShadowQuests stopped cleanly.");
    }

    // =========================================================================
    //  SORTIE CONSOLE
    // =========================================================================

    private void banner(long took) {
        // Runs only after a successful start, so the database, sync bus and quest service used
        // below all exist.
        getLogger().info("+-- ShadowQuests " + getPluginMeta().getVersion() + " -----------------");
        getLogger().info("|  Server     " + Bukkit.getMinecraftVersion()
                + " | Java " + System.getProperty("java.version")
                + " | Folia: " + (core.scheduler().isFolia() ? "yes" : "no"));
        getLogger().info("|  Storage    " + core.database().description()
                + (core.sync().enabled() ? " | network: " + core.sync().status() : ""));
        // The ceiling note appears only when quests were skipped by the free limit.
        getLogger().info("|  Quests     " + core.quests().questCount() + " in " + core.quests().groups().size() + " groups"
                + (core.quests().skippedByLimit() > 0
                    ? " (" + core.quests().skippedByLimit() + " beyond the free ceiling)" : ""));
        getLogger().info("|  Objectives " + core.objectiveTypes().size() + " types available");
        getLogger().info("|  Listeners  " + core.trackers().status());
        getLogger().info("|  Cycles     " + core.cycles().status());
        getLogger().info("|  Rewards    " + core.rewards().bundleCount() + " bundles");
        getLogger().info("|  Suite      " + core.suite().describe());
        getLogger().info("|  Integr.    " + integrationLine());
        getLogger().info("|  Languages  " + core.messages().languages().size()
                + " | default " + core.messages().defaultLocale());
        getLogger().info("|  Start-up   " + took + " ms");
        getLogger().info("+-------------------------------------------------");
    }

    /** Rechargement complet : configs, messages, contenu. */
    public void reloadEverything() { reloadEverything(null); }

    /**
     * Recharge tout, puis exécute {@code after} une fois le rechargement terminé : menus fermés,
     * quêtes enregistrées, configs, messages et contenu relus.
     */
    public void reloadEverything(Runnable after) {
        // Menus are closed on the calling thread before the rest is scheduled.
        MenuManager.closeAll(core.scheduler());
        // In-memory progress is flushed before configs and content are reread; the database, sync
        // bus and timers from start-up are not rebuilt, so settings read only by them keep their
        // start-up values.
        core.scheduler().global(() -> {
            core.quests().flush();
            core.configs().load();
            core.settings().load(core.configs().main());
            core.messages().load();
            core.messages().labels(core.commands().labelOf("shadowquests"),
                                   core.commands().labelOf("sqadmin"));
            core.loadContent();
            // after runs on the same global task, only once content loading has returned.
            if (after != null) after.run();
        });
    }

    /**
     * Returns null before onEnable has created the core.
     */
    public QuestsCore core() { return core; }
}
