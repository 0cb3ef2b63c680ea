package net.lorletix.quests.delivery;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.core.storage.Schema;
import net.lorletix.quests.core.util.Ids;
import net.lorletix.quests.objective.Objective;
import net.lorletix.quests.quest.Quest;
import net.lorletix.quests.quest.QuestProgress;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Handing over items: an objective that takes items from the inventory and, if refunds are enabled,
 * can give them back later.
 *
 * <p>Only what the quest itself took is returned. Each taken item is stored in the database as a
 * serialized single item with a fingerprint and the amount taken, per player, quest and cycle.
 */
public final class DeliveryService {

    /** The objective type this service handles. */
    public static final String TYPE = "item_deliver";

    private final QuestsCore core;

    public DeliveryService(QuestsCore core) {
        this.core = core;
    }

    /** Does this quest take items? */
    public boolean hasDelivery(Quest quest) {
        if (quest == null) return false;
        for (Objective objective : quest.objectives()) {
            if (TYPE.equals(objective.type().id())) return true;
        }
        return false;
    }

    /**
     * How much can be taken right now toward these objectives. Capped by the missing amount:
     * if the request is already met, the surplus stays with the player.
     */
    public long deliverable(Player player, Quest quest, QuestProgress progress) {
        long total = 0;
        for (Match match : matches(player, quest, progress)) {
            total += match.plan.total();
        }
        return total;
    }

    /**
     * Take the items and credit the quest counter.
     *
     * @return how much was taken
     */
    public long deliver(Player player, Quest quest) {
        if (player == null || quest == null) return 0;
        QuestProgress progress = core.quests().progressOf(player, quest);
        if (progress == null || !progress.active()) return 0;

        List<Match> matches = matches(player, quest, progress);
        if (matches.isEmpty()) return 0;

        // Read once, so every row stored by this delivery falls under the same cycle.
        String cycle = core.quests().cycleOf(player, quest);
        boolean remember = core.settings().refundDeliveries();
        long taken = 0;

        for (Match match : matches) {
            if (match.plan.isEmpty()) continue;
            long handed = 0;
            for (int i = 0; i < match.stacks.size(); i++) {
                // Capped by what the stack still holds: an earlier objective may have taken from it.
                int moved = Math.min(match.plan.take(i), match.stacks.get(i).getAmount());
                if (moved <= 0) continue;

                ItemStack stack = match.stacks.get(i);
                if (remember) {
                    // Recorded before the amount is lowered, because a stack taken whole drops to
                    // zero and would no longer describe the item.
                    remember(player.getUniqueId(), quest.id(), cycle, stack, moved);
                }
                stack.setAmount(stack.getAmount() - moved);
                handed += moved;
            }
            if (handed <= 0) continue;

            taken += handed;
            // credit only the objective this match belongs to.
            Objective objective = match.objective;
            // The identity check credits only this objective, even when other objectives on the
            // quest share its type.
            core.quests().progress(player, objective.type(), handed, found -> found == objective);
        }

        if (taken > 0) {
            player.updateInventory();
            record(player, "deliver", quest.id(), taken);
        }
        return taken;
    }

    /**
     * Return what was taken, as recorded in the database.
     */
    public void refund(Player player, String questId, String cycle) {
        if (player == null || questId == null || !core.settings().refundDeliveries()) return;

        List<Stored> rows = stored(player.getUniqueId(), questId, cycle);
        if (rows.isEmpty()) return;

        int given = 0;
        for (Stored row : rows) {
            ItemStack item = decode(row.item);
            if (item == null) continue;

            long left = row.amount;
            // At least 1, so chunk can never be zero and the loop always ends. Example: 130 with a
            // maximum of 64 is given as 64, 64 and 2.
            int cap = Math.max(1, item.getMaxStackSize());
            while (left > 0) {
                int chunk = (int) Math.min(cap, left);
                ItemStack clone = item.clone();
                clone.setAmount(chunk);
                // what does not fit into the inventory is dropped at the player's location.
                for (ItemStack over : player.getInventory().addItem(clone).values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), over);
                }
                left -= chunk;
                given += chunk;
            }
        }

        // Runs after every row is handled, including rows that could not be decoded, so those are
        // removed without anything given back.
        forget(player.getUniqueId(), questId, cycle);

        if (given > 0) {
            player.updateInventory();
            // Counts only items actually handed out or dropped, not undecodable rows.
            core.messages().send(player, "quest.deliver.refunded", "amount", String.valueOf(given));
            record(player, "refund", questId, given);
        }
    }

    /**
     * Gives back stored deliveries whose quest is unknown or whose cycle is no longer the current one.
     * Reads the database off the main thread, then refunds on the player's own scheduler.
     */
    public void sweep(Player player) {
        if (player == null || !core.settings().refundDeliveries()) return;
        UUID uuid = player.getUniqueId();
        core.scheduler().async(() -> {
            // DISTINCT gives each quest and cycle pair once, so each is refunded at most once per
            // sweep.
            List<Slot> rows = core.database().query("SELECT DISTINCT quest, cycle FROM " + core.database().tDelivered
                            + " WHERE uuid = ?",
                    result -> new Slot(result.getString("quest"), result.getString("cycle")),
                    uuid.toString());
            if (rows.isEmpty()) return;
            core.scheduler().entity(player, () -> {
                // The player may have left while the query ran.
                if (!player.isOnline()) return;
                for (Slot slot : rows) {
                    Quest quest = core.quests().quest(slot.quest);
                    // A quest that no longer exists has no current cycle, so all of its stored
                    // rows are refunded.
                    String current = quest == null ? null : core.quests().cycleOf(player, quest);
                    if (current != null && current.equals(slot.cycle)) continue; // still the current cycle.
                    refund(player, slot.quest, slot.cycle);
                }
            });
        });
    }

    /** A quest and cycle that has stored deliveries. */
    private record Slot(String quest, String cycle) {}

    /** Drops the stored deliveries without giving anything back. */
    public void clear(UUID player, String questId, String cycle) {
        if (player == null || questId == null) return;
        core.scheduler().async(() -> forget(player, questId, cycle));
    }

    // -- matching ------------------------------------------------------

    private record Match(Objective objective, List<ItemStack> stacks, DeliveryPlan plan) {}

    private List<Match> matches(Player player, Quest quest, QuestProgress progress) {
        List<Match> found = new ArrayList<>();
        if (player == null || quest == null || progress == null || !progress.active()) return found;

        for (Objective objective : quest.objectives()) {
            if (!TYPE.equals(objective.type().id())) continue;

            // Example: goal 64 with counter 40 leaves 24 to take; a counter at or past the goal
            // takes nothing.
            long missing = objective.goal() - progress.counter(objective.index());
            if (missing <= 0) continue; // excess is not taken

            List<ItemStack> stacks = new ArrayList<>();
            List<Integer> sizes = new ArrayList<>();
            for (ItemStack stack : player.getInventory().getStorageContents()) {
                // Empty slots, air and zero-amount stacks never enter a plan.
                if (stack == null || stack.getType().isAir() || stack.getAmount() <= 0) continue;
                if (!objective.matchesItem(core, player, player.getLocation(), stack)) continue;
                stacks.add(stack);
                sizes.add(stack.getAmount());
            }
            if (stacks.isEmpty()) continue;

            // Sizes line up index for index with stacks, so plan.take(i) is the amount for
            // stacks.get(i).
            int[] amounts = new int[sizes.size()];
            for (int i = 0; i < amounts.length; i++) amounts[i] = sizes.get(i);
            found.add(new Match(objective, stacks, DeliveryPlan.of(missing, amounts)));
        }
        return found;
    }

    // -- returned list in storage -------------------------------------------

    private record Stored(String item, long amount) {}

    private void remember(UUID uuid, String questId, String cycle, ItemStack stack, int amount) {
        // the item is stored as a single one; the amount taken lives in its own column.
        ItemStack template = stack.clone();
        template.setAmount(1);

        String encoded = encode(template);
        // Null means the item could not be serialized; no row is stored for it.
        if (encoded == null) return;
        String hash = hash(encoded);

        // The write runs off the calling thread.
        core.scheduler().async(() -> core.database().update(
                Schema.addDelivered(core.database().tDelivered),
                uuid.toString(), questId, cycle, hash, encoded, (long) amount));
    }

    private List<Stored> stored(UUID uuid, String questId, String cycle) {
        return core.database().query(
                "SELECT item, amount FROM " + core.database().tDelivered
                        + " WHERE uuid = ? AND quest = ? AND cycle = ?",
                row -> new Stored(row.getString("item"), row.getLong("amount")),
                uuid.toString(), questId, cycle);
    }

    private void forget(UUID uuid, String questId, String cycle) {
        core.database().update("DELETE FROM " + core.database().tDelivered
                + " WHERE uuid = ? AND quest = ? AND cycle = ?", uuid.toString(), questId, cycle);
    }

    private void record(Player player, String type, String questId, long amount) {
        if (!core.settings().historyEnabled()) return;
        String uuid = player.getUniqueId().toString();
        // Quest ids are cut to at most 96 characters before going into history.
        String name = questId == null ? null : questId.substring(0, Math.min(questId.length(), Ids.MAX_ID));
        core.scheduler().async(() -> core.database().insert(
                "INSERT INTO " + core.database().tHistory
                        + " (uuid, ts, type, quest, detail, amount) VALUES (?,?,?,?,?,?)",
                uuid, System.currentTimeMillis(), type, name, null, amount));
    }

    // -- serialization -----------------------------------------------------------------------

    private String encode(ItemStack item) {
        try {
            return Base64.getEncoder().encodeToString(item.serializeAsBytes());
        } catch (Throwable e) {
            core.errors().report(e, "delivery: could not save an item");
            return null;
        }
    }

    private ItemStack decode(String value) {
        try {
            return ItemStack.deserializeBytes(Base64.getDecoder().decode(value));
        } catch (Throwable e) {
            core.errors().report(e, "delivery: could not read an item back");
            return null;
        }
    }

    /** Hex SHA-256 fingerprint of the serialized item; falls back to the string hash code. */
    private static String hash(String encoded) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(encoded.getBytes(StandardCharsets.UTF_8));
            // Two lowercase hex digits per byte: a 32-byte SHA-256 digest becomes 64 characters.
            StringBuilder out = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                out.append(Character.forDigit((b >> 4) & 0xF, 16))
                        .append(Character.forDigit(b & 0xF, 16));
            }
            return out.toString();
        } catch (Exception e) {
            // Used only if SHA-256 is unavailable; gives at most 8 hex characters.
            return Integer.toHexString(encoded.hashCode());
        }
    }
}
