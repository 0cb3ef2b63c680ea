// Part of the stand-in server (not Paper's API): the console entry point.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.inventory.ClickType;

/**
 * {@code java -jar paper-standin-server.jar <serverFolder> [--with Name1,Name2|all] [plugin.jar ...]}:
 * creates the folder (with the bStats switch off, see {@link StandInServer}), loads and enables the
 * named stand-ins of other plug-ins (see {@link #standInJar()}), then loads the jars in
 * &lt;serverFolder&gt;/plugins/ and the ones named, enables them, ticks in real time, and reads
 * standard input line by line until EOF or {@code stop}. A line is a console command, unless it
 * starts with one of the words below (a line starting with '/' is always a console command):
 * <pre>
 *   join &lt;name&gt;                      a player joins
 *   quit &lt;name&gt;                      a player leaves
 *   as &lt;name&gt; &lt;command line&gt;        a player runs a command
 *   chat &lt;name&gt; &lt;text&gt;               a player chats
 *   click &lt;name&gt; &lt;slot&gt; [left|right|shift|CLICK_TYPE]   a player clicks a slot of the open view
 *   see &lt;name&gt;                       what the player received since the last "see", and the open menu
 *   op &lt;name&gt; / deop &lt;name&gt;          operator status
 *   perm &lt;name&gt; &lt;node&gt;               grants a permission ("-node" takes it back)
 *   tick &lt;n&gt;                         runs n extra ticks now
 *   stop                             disables the plug-ins and exits
 * </pre>
 */
public final class Main {

    /** The port of the bundled license.server setting. */
    private static final int LICENCE_PORT = 38417;

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: java -jar paper-standin-server.jar <serverFolder> [--with Name1,Name2|all]"
                    + " [plugin.jar ...]");
            System.exit(2);
            return;
        }
        File folder = new File(args[0]);
        File plugins = new File(folder, "plugins");
        if (!plugins.isDirectory() && !plugins.mkdirs()) {
            System.err.println("Cannot create " + plugins);
            System.exit(2);
            return;
        }
        StandInServer server = new StandInServer(folder);
        server.getLogger().info("Starting stand-in server for Minecraft " + server.getMinecraftVersion());

        Set<File> jars = new LinkedHashSet<>();
        String with = null;
        File[] present = plugins.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".jar"));
        if (present != null) {
            Arrays.sort(present);
            for (File jar : present) {
                jars.add(jar.getCanonicalFile());
            }
        }
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--with") && i + 1 < args.length) {
                with = args[++i];
            } else {
                jars.add(new File(args[i]).getCanonicalFile());
            }
        }
        if (with != null) {
            try {
                server.loadStandIns(standInJar(), with.split(","));
            } catch (Throwable thrown) {
                server.getLogger().log(Level.SEVERE, "Could not load the stand-ins " + with, thrown);
            }
        }
        for (File jar : jars) {
            try {
                server.load(jar);
            } catch (Throwable thrown) {
                server.getLogger().log(Level.SEVERE, "Could not load '" + jar + "'", thrown);
            }
        }
        LicenseServer licences = startLicenceServer(folder, server);
        server.enableAll();
        server.startTicking();
        server.getLogger().info("Done! For help, type \"help\". Stand-in words: join, quit, as, chat, click, see,"
                + " op, deop, perm, tick, stop.");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String text = line.strip();
            if (text.isEmpty()) {
                continue;
            }
            if (text.equalsIgnoreCase("stop")) {
                break;
            }
            try {
                handle(server, text);
            } catch (Throwable thrown) {
                System.out.println("Error: " + thrown);
            }
        }
        server.stop();
        if (licences != null) {
            licences.stop();
        }
        System.exit(0);
    }

    /**
     * Starts the licence-server stand-in on this machine at the port of ShadowQuests's
     * license.server setting (the bundled default when the file is not there yet).
     */
    private static LicenseServer startLicenceServer(File folder, StandInServer server) {
        String address = YamlConfiguration.loadConfiguration(new File(folder, "plugins/ShadowQuests/config.yml"))
                .getString("license.server", "http://127.0.0.1:" + LICENCE_PORT);
        try {
            int port = java.net.URI.create(address).getPort();
            return LicenseServer.start(port < 0 ? LICENCE_PORT : port);
        } catch (RuntimeException failed) {
            server.getLogger().warning("Licence-server stand-in not started (" + address + "): " + failed);
            return null;
        }
    }

    /**
     * The jar of the stand-in plug-ins: none (null) when they are on the class path, else the file
     * named by the system property standin.plugins, else the one Maven installed in ~/.m2.
     */
    private static File standInJar() {
        if (Main.class.getClassLoader().getResource("standin-plugins.yml") != null) {
            return null;
        }
        String version = StandInServer.MINECRAFT_VERSION + "-standin";
        return new File(System.getProperty("standin.plugins", System.getProperty("user.home")
                + "/.m2/repository/standin/standin-plugins/" + version + "/standin-plugins-" + version + ".jar"));
    }

    private static void handle(StandInServer server, String text) {
        if (text.startsWith("/")) {
            server.dispatch(server.getConsoleSender(), text);
            return;
        }
        String[] words = text.split(" ", 3);
        String word = words[0].toLowerCase(Locale.ROOT);
        switch (word) {
            case "join" -> {
                requireWords(words, 2, "join <name>");
                server.join(words[1]);
            }
            case "quit" -> server.quit(online(server, words, "quit <name>"));
            case "as" -> {
                StandInPlayer player = online(server, words, "as <name> <command line>");
                requireWords(words, 3, "as <name> <command line>");
                server.dispatch(player, words[2]);
            }
            case "chat" -> {
                StandInPlayer player = online(server, words, "chat <name> <text>");
                requireWords(words, 3, "chat <name> <text>");
                player.chat(words[2]);
            }
            case "click" -> {
                StandInPlayer player = online(server, words, "click <name> <slot> [left|right|shift]");
                requireWords(words, 3, "click <name> <slot> [left|right|shift]");
                String[] rest = words[2].split(" ");
                ClickType type = rest.length > 1 ? clickType(rest[1]) : ClickType.LEFT;
                boolean done = player.click(Integer.parseInt(rest[0]), type);
                System.out.println(done ? "clicked" : "click cancelled");
            }
            case "see" -> see(online(server, words, "see <name>"));
            case "op", "deop" -> {
                StandInPlayer player = online(server, words, word + " <name>");
                player.setOp(word.equals("op"));
                System.out.println(player.getName() + (word.equals("op") ? " is now an operator" : " is no longer an operator"));
            }
            case "perm" -> {
                StandInPlayer player = online(server, words, "perm <name> <node>");
                requireWords(words, 3, "perm <name> <node>");
                String node = words[2].strip();
                if (node.startsWith("-")) {
                    player.removePermission(node.substring(1));
                } else {
                    player.addPermission(node);
                }
                System.out.println(player.getName() + (node.startsWith("-") ? " lost " : " got ") + node);
            }
            case "tick" -> {
                requireWords(words, 2, "tick <n>");
                server.tick(Integer.parseInt(words[1]));
            }
            default -> server.dispatch(server.getConsoleSender(), text);
        }
    }

    private static void requireWords(String[] words, int count, String usage) {
        if (words.length < count || words[count - 1].isBlank()) {
            throw new IllegalArgumentException("usage: " + usage);
        }
    }

    private static StandInPlayer online(StandInServer server, String[] words, String usage) {
        requireWords(words, 2, usage);
        String name = words[1].split(" ")[0];
        StandInPlayer player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private static ClickType clickType(String word) {
        return switch (word.toLowerCase(Locale.ROOT)) {
            case "left" -> ClickType.LEFT;
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            default -> ClickType.valueOf(word.toUpperCase(Locale.ROOT));
        };
    }

    private static void see(StandInPlayer player) {
        List<String> lines = new ArrayList<>(player.unseenOutput());
        System.out.println("--- " + player.getName() + " received " + lines.size() + " line(s) ---");
        for (String line : lines) {
            System.out.println(line);
        }
        System.out.println("--- open menu ---");
        System.out.println(player.describeOpenMenu());
    }
}
