package net.lorletix.quests.notify;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.quests.QuestsCore;

import org.bukkit.entity.Player;

/** Shows the branding line after a quest claim, once per player per session, when the license limits and config allow. */
public final class BrandingService {

    private final QuestsCore core;
    private final Set<UUID> shown = ConcurrentHashMap.newKeySet();

    public BrandingService(QuestsCore core) { this.core = core; }

    /** Possibly sends the branding line to the claiming player. */
    public void afterClaim(Player player) {
        if (player == null) return;
        if (!core.licenses().limits().branding()) return;   // license limits off
        if (!core.settings().brandingEnabled()) return;     // config off
        // This check runs after the license and config checks, so a player is marked only when the
        // line is actually scheduled. The mark lasts until forget runs on quit.
        if (!shown.add(player.getUniqueId())) return;       // once per player per session
        // The line is sent after a 20L delay on the player's scheduler.
        core.scheduler().entityLater(player, () -> core.messages().send(player, "branding.line"), 20L);
    }

    public void forget(UUID player) { shown.remove(player); }
}
