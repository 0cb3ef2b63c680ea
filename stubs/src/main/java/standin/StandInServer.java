// Part of the stand-in server (not Paper's API): the server the plug-in runs in, for tests and the console.
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

import standin.item.StandInInventory;
import standin.item.StandInProfile;

/**
 * A Paper server stand-in: one main thread, an async pool, worlds (a default "world"), players,
 * plug-ins with their listeners, services and commands, and a console. Its folder gets
 * plugins/bStats/config.yml with "enabled: false" when that file is absent, so runs send no metrics.
 *
 * <p>Two ways to run it. Tests leave it in manual mode, where nothing runs on its own:
 * {@link #tick(int)} runs ticks (scheduled main-thread tasks) while the caller waits, and
 * {@link #awaitAsync()} waits for async tasks. The console calls {@link #startTicking()} for real
 * time, 20 ticks a second.</p>
 */
public final class StandInServer implements Server {

    static final String MINECRAFT_VERSION = "1.21.9";

    private final File serverFolder;
    private final File pluginsFolder;
    private final List<String> logLines = new ArrayList<>();
    private final StandInLogger logger;
    private final StandInConsole console;
    private final StandInPermissions permissions = new StandInPermissions();
    private final Map<String, StandInWorld> worlds = new ConcurrentHashMap<>();
    private final StandInWorld defaultWorld;
    private final Map<UUID, StandInPlayer> known = new ConcurrentHashMap<>();
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    private final List<StandInEntity> entities = new CopyOnWriteArrayList<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final List<JavaPlugin> loaded = new CopyOnWriteArrayList<>();
    private final List<StandInPluginClassLoader> loaders = new CopyOnWriteArrayList<>();
    private final AtomicInteger clientPorts = new AtomicInteger(50000);
    private final MainThread main;
    private final AsyncPool async;
    private final StandInPluginManager pluginManager;
    private final StandInServicesManager services = new StandInServicesManager();
    private final StandInCommandMap commandMap;
    private final StandInGlobalScheduler globalScheduler;
    private final StandInAsyncScheduler asyncScheduler;
    private final StandInBukkitScheduler bukkitScheduler;
    private volatile boolean stopped;

    /** A server in {@code serverFolder} (plug-in folders go to its plugins/); installs itself in Bukkit. */
    public StandInServer(File serverFolder) {
        this(serverFolder, System.out);
    }

    StandInServer(File serverFolder, PrintStream out) {
        this.serverFolder = serverFolder;
        this.pluginsFolder = new File(serverFolder, "plugins");
        if (!pluginsFolder.isDirectory() && !pluginsFolder.mkdirs()) {
            throw new IllegalStateException("Cannot create " + pluginsFolder);
        }
        writeMetricsSwitch(pluginsFolder);
        this.logger = StandInLogger.server(out, logLines);
        this.console = new StandInConsole(this, out);
        this.defaultWorld = new StandInWorld(this, "world");
        worlds.put(defaultWorld.getName(), defaultWorld);
        this.pluginManager = new StandInPluginManager(this);
        this.commandMap = new StandInCommandMap(logger, defaultWorld.getSpawnLocation());
        this.main = new MainThread(logger, this::onTick);
        this.async = new AsyncPool();
        this.globalScheduler = new StandInGlobalScheduler(main);
        this.asyncScheduler = new StandInAsyncScheduler(async);
        this.bukkitScheduler = new StandInBukkitScheduler(main, async);
        registerServerCommands();
        Bukkit.setServer(this);
    }

    // ================================================================== stand-in API

    /** Stand-in: the folder the server runs in. */
    public File serverFolder() {
        return serverFolder;
    }

    /** Stand-in: the log so far, one entry per record ("INFO: [Plugin] message"). */
    public List<String> log() {
        synchronized (logLines) {
            return List.copyOf(logLines);
        }
    }

    /** Stand-in: the default world "world". */
    public StandInWorld world() {
        return defaultWorld;
    }

    /** Stand-in: adds a world (or returns the one with this name). */
    public StandInWorld addWorld(String name) {
        return worlds.computeIfAbsent(name, key -> new StandInWorld(this, key));
    }

    /** Stand-in: the number of ticks run so far. */
    public long currentTick() {
        return main.currentTick();
    }

    /** Stand-in: from now on the main thread runs 20 ticks a second by itself. */
    public void startTicking() {
        main.startTicking();
    }

    /** Stand-in: runs {@code ticks} ticks back to back on the main thread; returns when they are done. */
    public void tick(int ticks) {
        main.tick(ticks);
    }

    /** Stand-in: runs the action on the main thread and returns its result (its exception is rethrown). */
    public <T> T call(Callable<T> action) {
        return main.call(action);
    }

    /** Stand-in: runs the action on the main thread and waits for it. */
    public void run(Runnable action) {
        main.run(action);
    }

    /** Stand-in: waits (at most 10 s) until no async task is running or due; false on time-out. */
    public boolean awaitAsync() {
        return awaitAsync(Duration.ofSeconds(10));
    }

    public boolean awaitAsync(Duration max) {
        return async.await(max);
    }

    /**
     * Stand-in: loads a plug-in jar: plugin.yml (main, name, version...), its own class loader,
     * data folder plugins/&lt;name&gt;/; runs onLoad.
     */
    public JavaPlugin load(File jar) {
        return call(() -> {
            Map<?, ?> yaml;
            try (JarFile file = new JarFile(jar)) {
                ZipEntry entry = file.getEntry("plugin.yml");
                if (entry == null) {
                    throw new IllegalArgumentException(jar + " does not contain plugin.yml");
                }
                try (InputStream in = file.getInputStream(entry)) {
                    yaml = readYaml(in, jar.toString());
                }
            }
            StandInPluginClassLoader loader = new StandInPluginClassLoader(jar.toURI().toURL(),
                    StandInServer.class.getClassLoader(), loaders);
            try {
                JavaPlugin plugin = setUp(yaml, loader);
                loaders.add(loader);
                return plugin;
            } catch (RuntimeException | Error failed) {
                loader.close();
                throw failed;
            }
        });
    }

    /** Stand-in: loads a plug-in whose classes and plugin.yml this class loader has (the test classpath). */
    public JavaPlugin load(ClassLoader loader) {
        return call(() -> {
            URL url = loader.getResource("plugin.yml");
            if (url == null) {
                throw new IllegalArgumentException("No plugin.yml on this class loader");
            }
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            try (InputStream in = connection.getInputStream()) {
                return setUp(readYaml(in, url.toString()), loader);
            }
        });
    }

    /**
     * Stand-in: loads, then enables, stand-ins of other plug-ins by the names standin-plugins.yml
     * gives them ("all" for every one). From {@code jar} each gets a class loader that sees only its
     * own packages; with a null jar they come from this class path (tests).
     */
    public List<JavaPlugin> loadStandIns(File jar, String... names) {
        return call(() -> {
            Map<?, ?> all;
            URL url = jar == null ? StandInServer.class.getClassLoader().getResource("standin-plugins.yml")
                    : URI.create("jar:" + jar.toURI() + "!/standin-plugins.yml").toURL();
            if (url == null) {
                throw new IllegalArgumentException("No standin-plugins.yml on the class path");
            }
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            try (InputStream in = connection.getInputStream()) {
                all = readYaml(in, url.toString());
            }
            List<JavaPlugin> out = new ArrayList<>();
            for (Object name : names.length == 1 && names[0].equals("all") ? all.keySet() : List.of(names)) {
                if (!(all.get(name) instanceof Map<?, ?> entry)) {
                    throw new IllegalArgumentException("No stand-in '" + name + "'; there are " + all.keySet());
                }
                Map<Object, Object> yaml = new LinkedHashMap<>(entry);
                yaml.put("name", name);
                ClassLoader loader = jar == null ? StandInServer.class.getClassLoader()
                        : new StandInPluginClassLoader(jar.toURI().toURL(), StandInServer.class.getClassLoader(),
                                loaders, (List<?>) entry.get("packages"));
                out.add(setUp(yaml, loader));
                if (loader instanceof StandInPluginClassLoader own) {
                    loaders.add(own);
                }
            }
            out.forEach(this::enable);
            return out;
        });
    }

    private static Map<?, ?> readYaml(InputStream in, String where) {
        Object parsed = new Yaml().load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        if (!(parsed instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("Invalid plugin.yml in " + where);
        }
        return map;
    }

    private JavaPlugin setUp(Map<?, ?> yaml, ClassLoader loader) throws ReflectiveOperationException {
        PluginDescriptionFile description = new PluginDescriptionFile(yaml);
        if (pluginManager.getPlugin(description.getName()) != null) {
            throw new IllegalArgumentException("Ambiguous plugin name '" + description.getName() + "'");
        }
        Class<?> mainClass = Class.forName(description.getMain(), true, loader);
        if (!JavaPlugin.class.isAssignableFrom(mainClass)) {
            throw new IllegalArgumentException("main class `" + description.getMain() + "' does not extend JavaPlugin");
        }
        JavaPlugin plugin = (JavaPlugin) mainClass.getDeclaredConstructor().newInstance();
        JavaPluginLoader.init(plugin, this, description, new File(pluginsFolder, description.getName()), loader,
                StandInLogger.plugin(description.getName(), logger));
        permissions.declare(yaml.get("permissions"));
        pluginManager.add(plugin);
        loaded.add(plugin);
        plugin.getLogger().info("Loading " + description.getFullName());
        try {
            plugin.onLoad();
        } catch (Throwable thrown) {
            logger.log(Level.SEVERE, "Error initializing " + description.getFullName() + " (Is it up to date?)",
                    thrown);
        }
        return plugin;
    }

    /**
     * Stand-in: enables a plug-in on the main thread: onEnable; then, unless it disabled itself,
     * PluginEnableEvent and its COMMANDS lifecycle handlers (so its commands register).
     */
    public void enable(JavaPlugin plugin) {
        run(() -> {
            if (plugin.isEnabled() || stopped) {
                return;
            }
            String name = plugin.getDescription().getFullName();
            plugin.getLogger().info("Enabling " + name);
            try {
                JavaPluginLoader.setEnabled(plugin, true);
            } catch (Throwable thrown) {
                logger.log(Level.SEVERE, "Error occurred while enabling " + name + " (Is it up to date?)", thrown);
                disable(plugin);
                return;
            }
            if (!plugin.isEnabled()) {
                return;
            }
            pluginManager.callEvent(new PluginEnableEvent(plugin));
            if (plugin.isEnabled()) {
                fireCommands(plugin, ReloadableRegistrarEvent.Cause.INITIAL);
            }
        });
    }

    /**
     * Stand-in: enables every loaded plug-in not yet enabled, each after the plug-ins it depends
     * on (depend, softdepend, loadbefore); a plug-in missing a hard dependency is not enabled.
     */
    public void enableAll() {
        run(() -> {
            Set<String> names = new HashSet<>();
            for (JavaPlugin plugin : loaded) {
                names.add(plugin.getName());
            }
            List<JavaPlugin> pending = new ArrayList<>();
            for (JavaPlugin plugin : loaded) {
                List<String> missing = new ArrayList<>(plugin.getDescription().getDepend());
                // Dependencies are checked only against the names of loaded plug-ins. A plug-in
                // whose dependency was itself refused here is still enabled. In Bukkit, that
                // plug-in fails too, because its dependency never loaded.
                missing.removeAll(names);
                if (!missing.isEmpty()) {
                    logger.severe("Could not load '" + plugin.getName() + "': Unknown/missing dependency plugins: "
                            + missing);
                } else if (!plugin.isEnabled()) {
                    pending.add(plugin);
                }
            }
            while (!pending.isEmpty()) {
                JavaPlugin next = pending.get(0);
                for (JavaPlugin candidate : pending) {
                    if (waitsFor(candidate, pending).isEmpty()) {
                        next = candidate;
                        break;
                    }
                }
                pending.remove(next);
                enable(next);
            }
        });
    }

    /** The still-pending plug-ins this one must come after. */
    private static List<String> waitsFor(JavaPlugin plugin, List<JavaPlugin> pending) {
        List<String> before = new ArrayList<>();
        for (JavaPlugin other : pending) {
            if (other == plugin) {
                continue;
            }
            PluginDescriptionFile mine = plugin.getDescription();
            if (mine.getDepend().contains(other.getName()) || mine.getSoftDepend().contains(other.getName())
                    || other.getDescription().getLoadBefore().contains(plugin.getName())) {
                before.add(other.getName());
            }
        }
        return before;
    }

    /**
     * Disables a plug-in (as Bukkit does): PluginDisableEvent, onDisable, then its tasks are
     * cancelled and its services, listeners and commands removed.
     */
    public void disable(Plugin plugin) {
        run(() -> {
            if (!(plugin instanceof JavaPlugin java) || !plugin.isEnabled()) {
                return;
            }
            String name = plugin.getDescription().getFullName();
            plugin.getLogger().info("Disabling " + name);
            pluginManager.callEvent(new PluginDisableEvent(plugin));
            try {
                JavaPluginLoader.setEnabled(java, false);
            } catch (Throwable thrown) {
                logger.log(Level.SEVERE, "Error occurred while disabling " + name, thrown);
            }
            main.cancel(task -> task.plugin == plugin);
            async.cancel(task -> task.plugin == plugin);
            services.unregisterAll(plugin);
            pluginManager.unregisterAll(plugin);
            commandMap.unregister(plugin);
        });
    }

    private void fireCommands(JavaPlugin plugin, ReloadableRegistrarEvent.Cause cause) {
        ((StandInLifecycleManager) plugin.getLifecycleManager()).fire(LifecycleEvents.COMMANDS,
                new CommandsEvent(commandMap.registrar(plugin), cause));
    }

    /** Stand-in: runs every enabled plug-in's COMMANDS handlers again, as a /reload would. */
    public void reloadCommands() {
        run(() -> {
            for (JavaPlugin plugin : loaded) {
                if (plugin.isEnabled()) {
                    commandMap.unregister(plugin);
                    fireCommands(plugin, ReloadableRegistrarEvent.Cause.RELOAD);
                }
            }
        });
    }

    /** The COMMANDS lifecycle event. */
    private record CommandsEvent(Commands registrar, Cause cause) implements ReloadableRegistrarEvent<Commands> {
    }

    /** Stand-in: the loaded plug-ins, in load order. */
    public List<JavaPlugin> plugins() {
        return List.copyOf(loaded);
    }

    /**
     * Stand-in: a player joins (a new one, or one who was here before, with the same UUID,
     * inventory and rights). PlayerJoinEvent fires on the main thread.
     */
    public StandInPlayer join(String name) {
        return call(() -> {
            UUID id = offlineUuid(name);
            StandInPlayer player = known.computeIfAbsent(id, key -> new StandInPlayer(this, key, name,
                    defaultWorld.getSpawnLocation(), clientPorts.incrementAndGet()));
            if (player.isOnline()) {
                throw new IllegalStateException(name + " is already online");
            }
            // Only PlayerJoinEvent fires for a joining player. On Paper, a login first passes
            // AsyncPlayerPreLoginEvent and the login events, which can refuse the player before
            // any join.
            player.connect();
            online.add(player);
            // The join message is plain text. On Paper the default join message is the
            // translatable "multiplayer.player.joined" component with the player's display name.
            PlayerJoinEvent event = new PlayerJoinEvent(player,
                    Component.text(name + " joined the game", NamedTextColor.YELLOW));
            pluginManager.callEvent(event);
            broadcast(event.joinMessage());
            player.joined();
            return player;
        });
    }

    /** Stand-in: a player leaves: open view closed, PlayerQuitEvent, then offline. */
    public void quit(Player who) {
        run(() -> {
            if (!(who instanceof StandInPlayer player) || !player.isOnline()) {
                return;
            }
            player.closeInventory();
            // The quit message is plain text. Paper's default is the translatable
            // "multiplayer.player.left" component.
            PlayerQuitEvent event = new PlayerQuitEvent(player,
                    Component.text(player.getName() + " left the game", NamedTextColor.YELLOW));
            pluginManager.callEvent(event);
            online.remove(player);
            player.disconnect();
            broadcast(event.quitMessage());
        });
    }

    private void broadcast(Component message) {
        if (message == null) {
            return;
        }
        for (StandInPlayer player : online) {
            player.sendMessage(message);
        }
        console.sendMessage(message);
    }

    /** Stand-in: the sender types a command line (with or without '/'), run on the main thread. */
    public boolean dispatch(CommandSender sender, String line) {
        return call(() -> dispatchCommand(sender, line));
    }

    /** Stand-in: tab completion for a partly typed line (the last word may be empty). */
    public List<String> complete(CommandSender sender, String line) {
        return call(() -> commandMap.complete(sender, line));
    }

    /**
     * A chat line: AsyncChatEvent (asynchronous unless said on the main thread); if not cancelled,
     * "&lt;name&gt; message" goes to every viewer.
     */
    void chat(StandInPlayer player, String message) {
        Set<Audience> viewers = new LinkedHashSet<>(online);
        viewers.add(console);
        Component text = Component.text(message);
        AsyncChatEvent event = new AsyncChatEvent(!isPrimaryThread(), player, viewers, text, text);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            // The event's renderer is never called: each viewer gets the same line, "<name> "
            // followed by the message. A ChatRenderer that a plug-in sets on the event has no
            // effect here, unlike Paper, which renders the line per viewer through the event's
            // renderer.
            Component line = Component.text("<" + player.getName() + "> ").append(event.message());
            for (Audience viewer : event.viewers()) {
                viewer.sendMessage(line);
            }
        }
    }

    /** Stand-in: stops the server: plug-ins disabled in reverse order, players gone, threads stopped. */
    public void stop() {
        if (stopped) {
            return;
        }
        try {
            run(() -> {
                logger.info("Stopping server");
                List<JavaPlugin> reverse = new ArrayList<>(loaded);
                java.util.Collections.reverse(reverse);
                for (JavaPlugin plugin : reverse) {
                    disable(plugin);
                }
                for (StandInPlayer player : List.copyOf(online)) {
                    quit(player);
                }
            });
        } finally {
            stopped = true;
            async.shutdown();
            main.shutdown();
            for (StandInPluginClassLoader loader : loaders) {
                try {
                    loader.close();
                } catch (IOException ignored) {
                    // the jar stays open until the JVM exits
                }
            }
            if (Bukkit.getServer() == this) {
                Bukkit.setServer(null);
            }
        }
    }

    // ================================================================== internals

    MainThread mainThread() {
        return main;
    }

    StandInPermissions permissions() {
        return permissions;
    }

    boolean isOp(UUID id) {
        return ops.contains(id);
    }

    void setOp(UUID id, boolean op) {
        if (op) {
            ops.add(id);
        } else {
            ops.remove(id);
        }
    }

    List<StandInEntity> entities() {
        return entities;
    }

    void addEntity(StandInEntity entity) {
        if (!entities.contains(entity)) {
            entities.add(entity);
        }
    }

    void removeEntity(StandInEntity entity) {
        entities.remove(entity);
    }

    private void onTick() {
        for (StandInWorld world : worlds.values()) {
            world.tick();
        }
        for (StandInPlayer player : online) {
            player.incrementStatistic(Statistic.PLAY_ONE_MINUTE);
        }
    }

    /**
     * The server owner's bStats switch (plugins/bStats/config.yml), written as "enabled: false"
     * when absent, so no stand-in run ever sends metrics.
     */
    private static void writeMetricsSwitch(File plugins) {
        File config = new File(new File(plugins, "bStats"), "config.yml");
        if (config.exists()) {
            return;
        }
        try {
            Files.createDirectories(config.getParentFile().toPath());
            Files.writeString(config.toPath(), "# bStats switch of this stand-in server: false sends nothing.\n"
                    + "enabled: false\n", StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + config, e);
        }
    }

    /** Refuses tasks for a missing or disabled plug-in, as Paper does. */
    static void validate(Plugin plugin) {
        if (plugin == null) {
            throw new IllegalArgumentException("Plugin may not be null");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
    }

    /** The UUID an offline-mode server gives a name. */
    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private void registerServerCommands() {
        commandMap.registerServer("minecraft", (source, args) -> {
            StringJoiner labels = new StringJoiner(", ");
            for (String label : commandMap.labels()) {
                if (commandMap.lookup(label).command().canUse(source.getSender())) {
                    labels.add("/" + label);
                }
            }
            source.getSender().sendMessage("Commands: " + labels);
        }, "help");
        commandMap.registerServer("minecraft", (source, args) -> {
            StringJoiner names = new StringJoiner(", ");
            for (StandInPlayer player : online) {
                names.add(player.getName());
            }
            // The maximum shown is fixed at 20. Paper shows its configured max-players.
            source.getSender().sendMessage("There are " + online.size() + " of a max of 20 players online: " + names);
        }, "list");
        commandMap.registerServer("bukkit", (source, args) -> {
            StringJoiner names = new StringJoiner(", ");
            for (JavaPlugin plugin : loaded) {
                names.add(plugin.isEnabled() ? plugin.getName() : plugin.getName() + " (disabled)");
            }
            source.getSender().sendMessage("Server Plugins (" + loaded.size() + "): " + names);
        }, "plugins", "pl");
        commandMap.registerServer("bukkit", new BasicCommand() {
            @Override
            public void execute(CommandSourceStack source, String[] args) {
                if (args.length == 0) {
                    source.getSender().sendMessage("This server is running " + getName() + " version " + getVersion()
                            + " (Implementing API version " + getBukkitVersion() + ")");
                    return;
                }
                Plugin plugin = pluginManager.getPlugin(args[0]);
                source.getSender().sendMessage(plugin == null ? "This server is not running any plugin by that name."
                        : plugin.getDescription().getFullName());
            }

            @Override
            public Collection<String> suggest(CommandSourceStack source, String[] args) {
                List<String> names = new ArrayList<>();
                for (JavaPlugin plugin : loaded) {
                    if (args.length == 1 && plugin.getName().toLowerCase(Locale.ROOT)
                            .startsWith(args[0].toLowerCase(Locale.ROOT))) {
                        names.add(plugin.getName());
                    }
                }
                return names;
            }
        }, "version", "ver");
    }

    // ================================================================== Server

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return MINECRAFT_VERSION + "-standin (MC: " + MINECRAFT_VERSION + ")";
    }

    @Override
    public String getBukkitVersion() {
        return MINECRAFT_VERSION + "-R0.1-SNAPSHOT";
    }

    @Override
    public String getMinecraftVersion() {
        return MINECRAFT_VERSION;
    }

    /** Offline mode: player UUIDs come from their names. */
    @Override
    public boolean getOnlineMode() {
        // Always false here, whatever any configuration says. On Paper this follows the
        // online-mode setting.
        return false;
    }

    @Override
    public int getPort() {
        // A fixed port. Paper reports the port from its server configuration.
        return 25565;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public List<StandInPlayer> getOnlinePlayers() {
        return List.copyOf(online);
    }

    @Override
    public StandInPlayer getPlayer(String name) {
        StandInPlayer exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        String prefix = name.toLowerCase(Locale.ROOT);
        StandInPlayer found = null;
        int delta = Integer.MAX_VALUE;
        for (StandInPlayer player : online) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(prefix)
                    && player.getName().length() - name.length() < delta) {
                found = player;
                delta = player.getName().length() - name.length();
            }
        }
        return found;
    }

    @Override
    public StandInPlayer getPlayerExact(String name) {
        for (StandInPlayer player : online) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public StandInPlayer getPlayer(UUID id) {
        StandInPlayer player = known.get(id);
        return player != null && player.isOnline() ? player : null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandInPlayer player = known.get(id);
        // A UUID that has never joined gets a new StandInOfflinePlayer on each call, so two calls
        // give two distinct objects. CraftBukkit keeps one OfflinePlayer per UUID in a cache.
        return player != null ? player : new StandInOfflinePlayer(this, id, null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        OfflinePlayer cached = getOfflinePlayerIfCached(name);
        return cached != null ? cached : new StandInOfflinePlayer(this, offlineUuid(name), name);
    }

    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        StandInPlayer online = getPlayerExact(name);
        if (online != null) {
            return online;
        }
        for (StandInPlayer player : known.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public World getWorld(String name) {
        // The lookup is case-sensitive on the exact name. CraftBukkit lower-cases the name before
        // looking it up.
        return worlds.get(name);
    }

    @Override
    public World getWorld(UUID id) {
        for (StandInWorld world : worlds.values()) {
            if (world.getUID().equals(id)) {
                return world;
            }
        }
        return null;
    }

    @Override
    public List<World> getWorlds() {
        List<World> out = new ArrayList<>();
        out.add(defaultWorld);
        // The worlds after the default one come in ConcurrentHashMap order, not in the order
        // addWorld created them. CraftBukkit lists its worlds in the order they were loaded.
        for (StandInWorld world : worlds.values()) {
            if (world != defaultWorld) {
                out.add(world);
            }
        }
        return out;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size) {
        return createInventory(owner, size, Component.text("Chest"));
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots"
                    + " (got " + size + ")");
        }
        return new StandInInventory(owner, size, title);
    }

    @Override
    public PlayerProfile createProfile(UUID id) {
        return createProfile(id, null);
    }

    @Override
    public PlayerProfile createProfile(String name) {
        return createProfile(null, name);
    }

    @Override
    public PlayerProfile createProfile(UUID id, String name) {
        if (id == null && (name == null || name.isBlank())) {
            throw new IllegalArgumentException("Either id or name must be provided");
        }
        return new StandInProfile(id, name);
    }

    @Override
    public StandInConsole getConsoleSender() {
        return console;
    }

    /** Runs a command line; on the main thread only, as on Paper. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (sender == null || commandLine == null) {
            throw new IllegalArgumentException("Sender and command line may not be null");
        }
        if (!isPrimaryThread()) {
            throw new IllegalStateException("Asynchronous Command Dispatched Async: " + commandLine + "!");
        }
        return commandMap.dispatch(sender, commandLine);
    }

    @Override
    public boolean isPrimaryThread() {
        return main.isMainThread();
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ServicesManager getServicesManager() {
        return services;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return bukkitScheduler;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return globalScheduler;
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        // This is the very object getGlobalRegionScheduler returns. On Paper the region scheduler
        // and the global region scheduler are separate objects.
        return globalScheduler;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return asyncScheduler;
    }
}
