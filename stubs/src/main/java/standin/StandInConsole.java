// Part of the stand-in server (not Paper's API): the console as a command sender.
package standin;

import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

/** Prints every message it gets to standard output as plain text, and records it. */
public final class StandInConsole implements ConsoleCommandSender {

    private final StandInServer server;
    private final PrintStream out;
    private final Recorder recorder = new Recorder();

    StandInConsole(StandInServer server, PrintStream out) {
        this.server = server;
        this.out = out;
    }

    @Override
    public void sendMessage(String message) {
        print(Recorder.plain(message));
    }

    @Override
    public void sendMessage(Component message) {
        print(Recorder.plain(message));
    }

    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) {
        print(Recorder.plain(message));
    }

    private void print(String text) {
        for (String line : recorder.message(text)) {
            out.println(line);
        }
    }

    /** The messages received, as plain text lines. */
    public List<String> messages() {
        // Bukkit's console keeps no such record; here every printed line is also stored so tests
        // can read it back.
        return recorder.messages();
    }

    public void clearOutput() {
        recorder.clear();
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.permissions().has(permission, true, Map.of());
    }

    @Override
    public boolean isPermissionSet(String permission) {
        return server.permissions().isSet(permission, true, Map.of());
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Cannot change operator status of server console");
    }
}
