package net.lorletix.quests;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.lorletix.quests.api.ShadowQuestsAPI;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInPlayer;
import standin.StandInServer;

/**
 * Test helper: the real plug-in, loaded from the test class path and enabled in the stand-in
 * server the way the server does it, in a folder of the test's own. A test acts as players or the
 * console and reads what they were sent.
 */
public final class TestServer implements AutoCloseable {

    public final File folder;
    public final StandInServer server;
    public final JavaPlugin plugin;

    private TestServer(File folder, String... standIns) {
        this.folder = folder;
        this.server = new StandInServer(folder);
        if (standIns.length > 0) server.loadStandIns(null, standIns);
        this.plugin = server.load(TestServer.class.getClassLoader());
        server.enable(plugin);
        settle();
    }

    /** Starts the plug-in in {@code folder}; files written with {@link #file} before are found. */
    public static TestServer start(File folder) {
        return new TestServer(folder);
    }

    /** Like {@link #start}, with the named stand-ins of other plug-ins (stubs/plugins) enabled first. */
    public static TestServer startWith(File folder, String... standIns) {
        return new TestServer(folder, standIns);
    }

    /** Writes a file of the plug-in's data folder (plugins/ShadowQuests/...) before a start. */
    public static void file(File folder, String path, String text) {
        File target = new File(folder, "plugins/ShadowQuests/" + path);
        try {
            Files.createDirectories(target.getParentFile().toPath());
            Files.writeString(target.toPath(), text, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stops the server and starts it again on the same folder. */
    public TestServer restart() {
        close();
        return start(folder);
    }

    public File dataFolder() {
        return plugin.getDataFolder();
    }

    public QuestsCore core() {
        try {
            Field field = ShadowQuestsPlugin.class.getDeclaredField("core");
            field.setAccessible(true);
            return (QuestsCore) field.get(plugin);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public ShadowQuestsAPI api() {
        return Bukkit.getServicesManager().load(ShadowQuestsAPI.class);
    }

    public StandInPlayer join(String name) {
        StandInPlayer player = server.join(name);
        settle();
        return player;
    }

    /** The sender runs a command line; returns what it was sent while the command ran. */
    public List<String> run(CommandSender sender, String line) {
        List<String> before = output(sender);
        int from = before.size();
        server.dispatch(sender, line);
        settle();
        List<String> after = output(sender);
        return new ArrayList<>(after.subList(Math.min(from, after.size()), after.size()));
    }

    public List<String> console(String line) {
        return run(server.getConsoleSender(), line);
    }

    /** Fires an event on the main thread, as the server would, and lets its work finish. */
    public <E extends Event> E fire(E event) {
        server.run(() -> Bukkit.getPluginManager().callEvent(event));
        settle();
        return event;
    }

    public void tick(int ticks) {
        server.tick(ticks);
        settle();
    }

    /** Lets queued work finish: asynchronous storage, then what it hands back to the main thread. */
    public void settle() {
        for (int round = 0; round < 3; round++) {
            server.awaitAsync();
            server.tick(1);
        }
        server.awaitAsync();
    }

    private List<String> output(CommandSender sender) {
        if (sender instanceof StandInPlayer player) return player.messages();
        return server.getConsoleSender().messages();
    }

    @Override
    public void close() {
        server.stop();
    }
}
