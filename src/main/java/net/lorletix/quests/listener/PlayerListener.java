package net.lorletix.quests.listener;

import java.util.UUID;

import net.lorletix.quests.QuestsCore;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Handles join/quit: records the player row, ensures assigned quests and delivers notifications on join; detaches and
 *  flushes the player's state and drops per-player caches on quit. Database writes run off the main thread. */
public final class PlayerListener implements Listener {

    private final QuestsCore core;

    public PlayerListener(QuestsCore core) { this.core = core; }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The UUID and name are read here on the event thread; the async task below uses these
        // copies.
        UUID uuid = player.getUniqueId();
        String name = player.getName();
        // The database write runs asynchronously; anything that touches the live player hops back onto the player's
        // scheduler through entity(...).
        core.scheduler().async(() -> {
            // The entity task is queued only after this write returns, so join handling always
            // follows the upsert.
            rememberPlayer(uuid, name);
            core.scheduler().entity(player, () -> {
                // The player may have left while the write ran; in that case nothing further is
                // done.
                if (!player.isOnline()) return;
                core.quests().ensureAssigned(player);
                core.notifications().onJoin(player);
                core.choices().onJoin(player);
                core.deliveries().sweep(player);
            });
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Both values are captured now because the async task runs after the quit event is gone.
        UUID uuid = event.getPlayer().getUniqueId();
        String name = event.getPlayer().getName();
        // Detach the live state synchronously; the returned write (if any) runs asynchronously together with the
        // last-seen update.
        Runnable pending = core.quests().detach(uuid);
        core.objectives().forget(uuid);
        core.messages().forget(uuid);
        core.notifications().forget(uuid);
        core.branding().forget(uuid);
        // Drop every piece of in-memory GUI/editor/input state tied to this player so reconnecting starts in a clean slate.
        core.prompts().forget(uuid);
        core.editor().forget(uuid);
        core.input().cancel(event.getPlayer());
        core.scheduler().async(() -> {
            // The state write runs before the last-seen update, both on the same async thread and
            // in that order.
            if (pending != null) pending.run();
            touchPlayer(uuid, name);
        });
    }

    private void rememberPlayer(UUID player, String name) {
        // Upsert the row: insert on first join, refresh name/last-seen on later joins.
        long now = System.currentTimeMillis();
        // first_seen is left out of the update list, so it keeps the time of the very first join.
        core.database().update(
            "INSERT INTO " + core.database().tPlayers + " (uuid, name, first_seen, last_seen) VALUES (?,?,?,?)"
                + " ON DUPLICATE KEY UPDATE name = VALUES(name), last_seen = VALUES(last_seen)",
            player.toString(), name, now, now);
    }

    private void touchPlayer(UUID player, String name) {
        // This is a plain UPDATE; if no row exists for the UUID, nothing is written.
        core.database().update(
            "UPDATE " + core.database().tPlayers + " SET name = ?, last_seen = ? WHERE uuid = ?",
            name, System.currentTimeMillis(), player.toString());
    }
}
