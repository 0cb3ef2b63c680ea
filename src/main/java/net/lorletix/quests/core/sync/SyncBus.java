package net.lorletix.quests.core.sync;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.core.text.MessageService;

import org.bukkit.command.CommandSender;

/**
 * Poll-based message bus for cross-server synchronization.
 *
 * <p>Messages are rows in the shared database's sync table: publishing inserts
 * a row attributed to this server, and a {@link #poll()} reads everything newer
 * than the last id seen, skipping this server's own rows, and dispatches each to
 * the registered handler for its type.</p>
 *
 * <p>This class owns only transport; the message types are registered by other
 * code through {@link #on(String, Consumer)}.</p>
 */
public final class SyncBus {

    private final QuestsCore core;
    private final boolean enabled;
    /** {@code true} on the one instance that prunes old rows. */
    private final boolean primary;
    private final String serverId;
    private final long pollMillis;
    private final long keepMillis;
    private final Map<String, Consumer<String>> handlers = new LinkedHashMap<>();

    /**
     * Highest row id processed. -1 until {@link #start()} reads the table's
     * current max id as the baseline, so messages published before startup
     * are not dispatched.
     */
    private volatile long lastSeen = -1;
    private volatile long lastPoll;
    private volatile int sent;
    private volatile int received;

    public SyncBus(QuestsCore core, boolean enabled, boolean primary, String serverId,
                   long pollMillis, long keepMillis) {
        this.core = core;
        this.enabled = enabled;
        this.primary = primary;
        this.serverId = serverId;
        // Floors: a configured 200 ms poll becomes 1000 ms, and retention is never under 60 s.
        this.pollMillis = Math.max(1000L, pollMillis);
        this.keepMillis = Math.max(60_000L, keepMillis);
    }

    /** Registers this server's baseline row id before the first poll. */
    public void start() {
        if (!enabled) return;
        Long max = core.database().<Long>first(
                "SELECT MAX(id) FROM " + core.database().tSync, rs -> rs.getLong(1));
        // An empty table gives no max. 0 then admits every later row and moves lastSeen off -1, so
        // poll() starts working.
        lastSeen = max == null ? 0 : max;
        core.logger().info("Network: server '" + serverId + "'"
                + (primary ? " (primary)" : " (secondary)")
                + ", polling every " + (pollMillis / 1000) + "s.");
    }

    /** Subscribes a handler (receives the raw payload string) to a message type (case-insensitive). */
    public void on(String type, Consumer<String> handler) {
        handlers.put(type.toLowerCase(Locale.ROOT), handler);
    }

    /** Publishes a message to every other server. No-op while disabled. Payload is capped at 512 characters. */
    public void publish(String type, String payload) {
        if (!enabled) return;
        String storedType = type.toLowerCase(Locale.ROOT);
        // A 600-character payload keeps its first 512. A null payload stays null, and poll() hands
        // handlers "" for it.
        String storedPayload = payload == null ? null : payload.length() > 512 ? payload.substring(0, 512) : payload;
        // The timestamp is taken here, before the async insert, so created_at is the publish time.
        // sent counts scheduled inserts, not confirmed ones.
        long now = System.currentTimeMillis();
        core.scheduler().async(() -> core.database().insert(
                "INSERT INTO " + core.database().tSync + " (server, type, payload, created_at) VALUES (?,?,?,?)",
                serverId, storedType, storedPayload, now));
        sent++;
    }

    /** Pulls new messages and dispatches them. */
    public void poll() {
        // A negative lastSeen means start() has not set the baseline yet, and polling then would
        // replay the whole table.
        if (!enabled || lastSeen < 0) return;
        lastPoll = System.currentTimeMillis();
        // At most 500 rows per poll. A larger backlog drains over the following polls because
        // lastSeen ends at the last id read.
        List<Object[]> rows = core.database().query(
                "SELECT id, server, type, payload FROM " + core.database().tSync + " WHERE id > ? ORDER BY id ASC LIMIT 500",
                rs -> new Object[]{rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4)}, lastSeen);
        for (Object[] row : rows) {
            long id = (Long) row[0];
            // lastSeen advances for every row read, including our own, unknown types and failed
            // handlers, so none of them is ever fetched again.
            if (id > lastSeen) lastSeen = id;
            if (serverId.equals(row[1])) continue;             // skip our own publishes
            // publish() stores types lowercased and on() lowercases its keys, so the stored type
            // is looked up as is.
            Consumer<String> handler = handlers.get(String.valueOf(row[2]));
            if (handler == null) continue;
            try {
                handler.accept(row[3] == null ? "" : String.valueOf(row[3]));
                received++;
            } catch (Exception e) {
                core.errors().report(e, "network message " + row[2]);
            }
        }
    }

    /** Deletes rows older than the retention window (primary instance only). */
    public void purge() {
        if (!enabled || !primary) return;
        core.database().update("DELETE FROM " + core.database().tSync + " WHERE created_at < ?",
                System.currentTimeMillis() - keepMillis);
    }

    public boolean enabled() { return enabled; }
    /** Whether this instance runs the recurring jobs (always true when sync is off). */
    public boolean primary() { return !enabled || primary; }
    public String serverId() { return serverId; }
    public long pollMillis() { return pollMillis; }
    public String status() {
        if (!enabled) return "off";
        return serverId + (primary ? " (primary)" : " (secondary)") + ", " + sent + " sent, " + received + " received";
    }

    /** Localized one-line status for admin output. */
    public String status(CommandSender sender) {
        MessageService msg = core.messages();
        if (!enabled) return msg.plain(sender, "admin.status.turned-off");
        return msg.plain(sender, "admin.sync-line",
                "server", serverId,
                "role", msg.plain(sender, primary ? "admin.sync-primary" : "admin.sync-secondary"),
                "sent", String.valueOf(sent),
                "received", String.valueOf(received));
    }

    public long lastPoll() { return lastPoll; }
}
