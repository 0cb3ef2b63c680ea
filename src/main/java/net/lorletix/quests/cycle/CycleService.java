package net.lorletix.quests.cycle;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.core.text.MessageService;
import net.lorletix.quests.core.text.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Knows each period: how it turns over, when each one ends, when to process the new ones. */
public final class CycleService {

    /**
     * Order matters only for the order in which rollovers are logged; status lines show just the
     * first three periods.
     */
    private static final String[] PERIODS = {"DAILY", "WEEKLY", "MONTHLY", "YEARLY"};

    private final QuestsCore core;
    private final Map<String, String> lastSeen = new LinkedHashMap<>();

    public CycleService(QuestsCore core) {
        this.core = core;
    }

    public void start() {
        lastSeen.clear();
        // Seed every period with its current key so the first tick after start only records, and
        // never mistakes the startup state for a turnover.
        for (String period : PERIODS) lastSeen.put(period, keyOf(period));
        core.logger().info("Cycles: time zone " + core.settings().zone()
                + ", reset at " + core.settings().resetTime() + ", the week starts on " + core.settings().weekStart()
                + ". Next daily in " + TimeUtil.until(endOf("DAILY")) + ".");
    }

    /** The identifier of the current period of this kind. */
    public String keyOf(String period) {
        return TimeUtil.cycleKey(period, core.settings().zone(),
                core.settings().resetTime(), core.settings().weekStart());
    }

    /** The millisecond instant when the current period of this kind ends. */
    public long endOf(String period) {
        return TimeUtil.cycleEndMillis(period, core.settings().zone(),
                core.settings().resetTime(), core.settings().weekStart());
    }

    /** How long is left until turnover. */
    public String remaining(String period) {
        long end = endOf(period);
        // An end of zero or less has no known turnover and is shown as "-".
        return end <= 0 ? "-" : TimeUtil.until(end);
    }

    /** The local date and time when the current period of this kind ends. */
    public LocalDateTime endMoment(String period) {
        return TimeUtil.cycleEnd(period, LocalDateTime.now(core.settings().zone()),
                core.settings().resetTime(), core.settings().weekStart());
    }

    // ---- independent trigger -----------------------------------------

    /** Did a new period start? If so, re-assign to those who are online. */
    public void tick() {
        // While cycles are off, the stored keys are not refreshed, so the first tick after they
        // turn on compares against the keys from start and can report a turnover at once.
        if (!core.licenses().limits().cycles()) return;

        boolean rolled = false;
        for (String period : PERIODS) {
            String current = keyOf(period);
            // put returns the key stored before, so checking and recording happen in one step; a
            // period with no earlier key is recorded without counting as a rollover.
            String previous = lastSeen.put(period, current);
            if (previous != null && !previous.equals(current)) {
                rolled = true;
                core.logger().info("Cycles: a new period has started " + period + " (" + current + ").");
            }
        }
        // Re-assignment and the broadcast run once per tick, even when several periods roll over
        // together.
        if (!rolled) return;

        // re-assign for the online, each on the player's own scheduler.
        for (Player player : Bukkit.getOnlinePlayers()) {
            core.scheduler().entity(player, () -> {
                try {
                    // The player may log out between scheduling and running, so presence is
                    // checked again inside the task.
                    if (player.isOnline()) core.quests().ensureAssigned(player);
                } catch (Exception e) {
                    // A failure for one player is reported and stays inside that player's task.
                    core.errors().report(e, "cycle reset for " + player.getName());
                }
            });
        }
        // and let the other servers know.
        core.sync().publish("cycle", "");
    }

    // ---- state -------------------------------------------------------

    /** A short current time state, in the default language. */
    public String status() {
        if (!core.licenses().limits().cycles()) return "off (free edition)";
        return "daily in " + remaining("DAILY")
                + ", weekly in " + remaining("WEEKLY")
                + ", monthly in " + remaining("MONTHLY");
    }

    /** The same, but in the viewer's language. */
    public String status(CommandSender viewer) {
        MessageService messages = core.messages();
        if (!core.licenses().limits().cycles()) {
            return messages.plain(viewer, "admin.cycles-off");
        }
        return messages.plain(viewer, "admin.cycles-line",
                "daily", remaining(viewer, "DAILY"),
                "weekly", remaining(viewer, "WEEKLY"),
                "monthly", remaining(viewer, "MONTHLY"));
    }

    /** How long is left, formatted for the viewer from the string bundle rather than a hardcoded phrase. */
    private String remaining(CommandSender viewer, String period) {
        long end = endOf(period);
        if (end <= 0) return "-";
        // Clamped at zero so a period that has ended but not yet been ticked shows no time left
        // rather than a negative duration.
        long left = Math.max(0, end - System.currentTimeMillis());
        return TimeUtil.format(Duration.ofMillis(left), core.messages(), core.messages().localeTagOf(viewer));
    }
}
