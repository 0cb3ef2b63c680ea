/*
 * Loads named reward bundles from rewards.yml, delivers rewards to players, turns rewards into
 * display text, and keeps a delivery history. load fills the shared bundles map, which bundle,
 * fits, slotsNeeded and the missing-bundle checks read, so those only see named bundles after load
 * has run. grant sends each reward to grantOne, which checks the reward's conditions and then acts
 * on its type. RANDOM recurses through draw, BUNDLE recurses through grant, and CHOICE is handed
 * to the choice service. Most successful deliveries then call record to write a history row and
 * say to send an announcement; describe and preview build text for menus, and purge deletes old
 * history rows.
 */
package net.lorletix.quests.reward;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.condition.Conditions;
import net.lorletix.quests.core.config.ConfigFile;
import net.lorletix.quests.core.text.MessageService;
import net.lorletix.quests.core.text.NumberUtil;
import net.lorletix.quests.core.text.TimeUtil;
import net.lorletix.quests.core.util.Ids;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Every reward funnels through here.
 */
public final class RewardService {

    private final QuestsCore core;

    /**
     * Keys are bundle ids lowercased with Locale.ROOT, so lookups ignore case; values are the
     * parsed reward lists, kept in the order load inserted them.
     */
    private final Map<String, List<Reward>> bundles = new LinkedHashMap<>();

    public RewardService(QuestsCore core) { this.core = core; }

    
    /**
     * Clears the map first, so a reload drops bundles that were removed from the file. A missing
     * file or a missing "bundles" section leaves the map empty. Each id may hold a list directly,
     * or a section whose "rewards" key holds the list; an id with neither is skipped.
     */
    public void load() {
        bundles.clear();
        ConfigFile rewardsFile = core.configs().get("rewards.yml");
        if (rewardsFile == null) return;

        ConfigurationSection all = rewardsFile.section("bundles");
        if (all == null) return;

        for (String id : all.getKeys(false)) {
            List<?> raw = all.getList(id);
            if (raw == null) {
                ConfigurationSection nested = all.getConfigurationSection(id);
                if (nested != null) raw = nested.getList("rewards");
            }
            if (raw == null) continue;
            // Because ids are lowercased, "Starter" and "starter" share one key, and the one put
            // later replaces the earlier.
            bundles.put(id.toLowerCase(Locale.ROOT), Reward.parseList(core, raw, "rewards.yml -> " + id));
        }
    }

    public int bundleCount() { return bundles.size(); }

    public List<Reward> bundle(String id) {
        // A null id is looked up as "", and an unknown id returns an immutable empty list rather
        // than null.
        return bundles.getOrDefault(id == null ? "" : id.toLowerCase(Locale.ROOT), List.of());
    }

    /**
     * Returns a copy, so callers cannot change the map's key set through it.
     */
    public List<String> bundleIds() { return new ArrayList<>(bundles.keySet()); }

    public Set<String> missingBundles(Collection<Reward> rewards) {
        return missingBundles(rewards, bundles.keySet());
    }

    /**
     * Checks each loaded bundle's own contents against the loaded ids and maps a bundle id to the
     * sorted names it refers to but that do not exist; bundles with no such names are left out.
     */
    public Map<String, Set<String>> missingInsideBundles() {
        Map<String, Set<String>> out = new LinkedHashMap<>();
        for (Map.Entry<String, List<Reward>> e : bundles.entrySet()) {
            Set<String> miss = missingBundles(e.getValue(), bundles.keySet());
            if (!miss.isEmpty()) out.put(e.getKey(), miss);
        }
        return out;
    }

    /**
     * Pure analysis of bundle references that point at a bundle that does not exist.
     */
    static Set<String> missingBundles(Collection<Reward> rewards, Set<String> known) {
        // A TreeSet keeps the result sorted and free of duplicates, so a name missing in several
        // places is listed once.
        Set<String> missing = new TreeSet<>();
        collectMissing(rewards, known, missing);
        return missing;
    }

    /**
     * Only a BUNDLE with no inline children counts as a reference by name; its text is lowercased
     * before the check, and a null text is checked as "". For example, with known {starter}, a
     * BUNDLE named "Starter" passes and one named "vip" adds "vip". Named bundles are not opened
     * here; their contents are checked through missingInsideBundles.
     */
    private static void collectMissing(Collection<Reward> rewards, Set<String> known, Set<String> out) {
        if (rewards == null) return;
        for (Reward r : rewards) {
            if (r == null) continue;
            if (r.type() == RewardType.BUNDLE && r.children().isEmpty()) {
                String id = r.text() == null ? "" : r.text().toLowerCase(Locale.ROOT);
                if (!known.contains(id)) out.add(id);
            }
            // Recurse into children: RANDOM outcomes, CHOICE options, and any inline children.
            collectMissing(r.children(), known, out);
        }
    }

    public void grant(Player player, List<Reward> rewards, String source) {
        // A null player or a null or empty list delivers nothing. Exceptions inside grantOne are
        // caught per reward, so one failing reward does not stop the rest.
        if (player == null || rewards == null || rewards.isEmpty()) return;
        for (Reward reward : rewards) grantOne(player, reward, source);
    }

    private void grantOne(Player player, Reward reward, String source) {
        if (reward == null) return;
        // Conditions are checked against the player's location at this moment. When they fail, the
        // reward is skipped without a message, and for RANDOM or BUNDLE that skips everything
        // inside it. A return inside the switch below ends only this reward.
        if (!Conditions.all(core, reward.conditions(), player, player.getLocation())) return;

        try {
            switch (reward.type()) {
                case ITEM -> giveItem(player, reward, source);

                case MONEY -> {
                    long gain = reward.amountLong();
                    // A zero or negative amount is skipped. If the deposit reports failure,
                    // nothing is recorded or announced.
                    if (gain <= 0) return;
                    if (!core.economy().deposit(player.getUniqueId(), gain, reward.text(),
                            "shadowquests:" + source)) return;
                    record(player, "MONEY", source, reward.text(), gain);
                    say(player, reward, "reward.money", "amount",
                            NumberUtil.format(gain, core.messages().locale(player)));
                }

                case TOKEN -> {
                    long tokens = reward.amountLong();
                    if (tokens <= 0) return;
                    if (!core.economy().mintTokens(player.getUniqueId(), reward.text(), tokens)) return;
                    record(player, "TOKEN", source, reward.text(), tokens);
                    say(player, reward, "reward.token", "amount", String.valueOf(tokens),
                            "token", reward.text() == null ? "-" : reward.text());
                }

                case PASS_XP -> {
                    long amount = reward.amountLong();
                    if (amount <= 0) return;
                    // Recording and the announcement happen only when the battle pass accepts the
                    // XP.
                    if (core.battlePass().addXp(player, amount, "shadowquests:" + source)) {
                        record(player, "PASS_XP", source, null, amount);
                        say(player, reward, "reward.pass-xp", "amount", String.valueOf(amount));
                    }
                }

                case PASS_TIER -> {
                    long tiers = reward.amountLong();
                    if (tiers <= 0) return;
                    if (core.battlePass().addTiers(player, (int) tiers, "shadowquests:" + source)) {
                        record(player, "PASS_TIER", source, null, tiers);
                        say(player, reward, "reward.pass-tier", "amount", String.valueOf(tiers));
                    }
                }

                case VANILLA_XP -> {
                    int vanilla = (int) reward.amountLong();
                    if (vanilla <= 0) return;
                    // The text "levels", in any case, grants whole levels; any other text,
                    // including null, grants experience points.
                    if ("levels".equalsIgnoreCase(reward.text())) player.giveExpLevels(vanilla);
                    else player.giveExp(vanilla);
                    record(player, "VANILLA_XP", source, reward.text(), vanilla);
                    say(player, reward, "reward.vanilla-xp", "amount", String.valueOf(vanilla));
                }

                case COMMAND -> runCommands(player, reward, source);

                case SCRIPT -> {
                    // Recorded only when the bridge reports success. The detail joins the lines
                    // with " ; ", and record cuts it to 255 characters.
                    if (core.commandBridge().run(player, reward.lines())) {
                        record(player, "SCRIPT", source, String.join(" ; ", reward.lines()), 1);
                    }
                }

                case PERMISSION -> {
                    // A null or blank node is skipped. The recorded amount is the duration in
                    // milliseconds, not a count.
                    if (reward.text() == null || reward.text().isBlank()) return;
                    core.permissions().grant(player, reward.text(), reward.durationMillis());
                    record(player, "PERMISSION", source, reward.text(), reward.durationMillis());
                    say(player, reward, "reward.permission", "perm", reward.text());
                }

                case CRATE_KEY -> {
                    // At least one key is given: an amount of 0 or below becomes 1.
                    int keys = Math.max(1, (int) reward.amountLong());
                    if (!core.crates().giveKey(player, reward.text(), keys)) return;
                    record(player, "CRATE_KEY", source, reward.text(), keys);
                    say(player, reward, "reward.crate", "amount", String.valueOf(keys),
                            "crate", reward.text() == null ? "-" : reward.text());
                }

                case RANDOM -> {
                    // Each pick is an independent weighted draw, so one child can be drawn more
                    // than once. Each drawn child goes through grantOne with its own conditions. A
                    // picks value of 0 grants nothing.
                    for (int i = 0; i < reward.picks(); i++) {
                        Reward chosen = draw(reward.children());
                        if (chosen != null) grantOne(player, chosen, source);
                    }
                }

                // Delivery is handed off to the choice service; nothing is recorded or announced
                // here.
                case CHOICE -> core.choices().offer(player, reward, source);

                case BUNDLE -> {
                    // Inline children take precedence; only a bundle with no children is looked up
                    // by its text in the loaded bundles.
                    List<Reward> nested = reward.children().isEmpty()
                            ? bundle(reward.text()) : reward.children();
                    // Reached when a by-name lookup finds nothing. A warning is logged and nothing
                    // is granted.
                    if (nested.isEmpty() && reward.children().isEmpty()) {
                        core.logger().warning("[reward] " + reward.describe()
                                + ": the bundle '" + reward.text() + "' does not exist in rewards.yml.");
                        return;
                    }
                    grant(player, nested, source);
                }

                case MESSAGE -> core.messages().sendRaw(player, reward.text(),
                        "player", player.getName());

                case BROADCAST -> {
                    // Every online player gets the text, with the player placeholder filled with
                    // the rewarded player's name.
                    for (Player online : Bukkit.getOnlinePlayers()) {
                        core.messages().sendRaw(online, reward.text(), "player", player.getName());
                    }
                }

                case TITLE -> {
                    // The text is split on "|": "Well done|Quest complete" shows "Well done" as
                    // the title and "Quest complete" as the subtitle. A missing part becomes
                    // empty, parts after the second are ignored, and split drops trailing empty
                    // parts, so "Hi|" gives only a title.
                    String[] parts = reward.text() == null ? new String[0]
                            : reward.text().split("\\|");
                    player.showTitle(Title.title(
                            core.messages().parse(parts.length > 0 ? parts[0] : "", "player", player.getName()),
                            core.messages().parse(parts.length > 1 ? parts[1] : "", "player", player.getName())));
                }

                case SOUND -> MessageService.play(player, reward.text());

                case FIREWORK -> firework(player);

                case EFFECT -> effect(player, reward);
            }
        } catch (Exception ex) {
            // The error service returns an id, which is sent to the player in the reward.failed
            // message.
            String id = core.errors().report(ex, "reward " + reward.type() + " (" + source + ")");
            core.messages().send(player, "reward.failed", "id", id);
        }
    }

    /**
     * A null item, a null build result or air gives nothing and writes no record. The record holds
     * the material name, not the display name.
     */
    private void giveItem(Player player, Reward reward, String source) {
        if (reward.item() == null) return;
        ItemStack template = reward.item().build(core);
        if (template == null || template.getType().isAir()) return;

        // Amount is at least 1, and the stack size cap is at least 1, so the loop below always
        // ends.
        int total = Math.max(1, reward.item().amount());
        int max = Math.max(1, template.getMaxStackSize());
        int remaining = total;
        // Splits the total into stacks no larger than the item's max stack size: 70 of an item
        // that stacks to 64 gives a stack of 64, then one of 6.
        while (remaining > 0) {
            ItemStack stack = template.clone();
            stack.setAmount(Math.min(max, remaining));
            remaining -= stack.getAmount();
            // addItem returns what did not fit; those stacks are dropped at the player's feet, so
            // the full amount is always delivered.
            Map<Integer, ItemStack> spill =
                    player.getInventory().addItem(stack);
            for (ItemStack left : spill.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), left);
            }
        }
        record(player, "ITEM", source, template.getType().name(), total);
        say(player, reward, "reward.item", "amount", String.valueOf(total),
                "item", core.messages().plain(itemName(template)));
    }

    /**
     * Uses the display name if the meta has one; otherwise the material name, lowercased with
     * underscores turned to spaces, so DIAMOND_SWORD becomes "diamond sword".
     */
    private Component itemName(ItemStack item) {
        if (item.getItemMeta() != null && item.getItemMeta().hasDisplayName()) {
            return item.getItemMeta().displayName();
        }
        return Component.text(item.getType().name().toLowerCase(Locale.ROOT).replace('_', ' '));
    }

    /**
     * Commands are not announced. Each non-blank line is recorded as soon as it is scheduled,
     * before it runs and whether or not it later succeeds.
     */
    private void runCommands(Player player, Reward reward, String source) {
        String name = Ids.commandArgument(player.getName());
        String uuid = player.getUniqueId().toString();
        for (String raw : reward.lines()) {
            if (raw == null || raw.isBlank()) continue;
            String command = raw.replace("<player>", name)
                    .replace("%player%", name)
                    .replace("{player}", name)
                    .replace("<uuid>", uuid)
                    .replace("%uuid%", uuid);
            // Only the first leading slash is removed: "/give x" becomes "give x".
            if (command.startsWith("/")) command = command.substring(1);
            // The lambda needs an effectively final copy of the rewritten command.
            final String dispatching = command;
            core.scheduler().global(() -> {
                try {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), dispatching);
                } catch (Exception ex) {
                    core.errors().report(ex, "reward command: " + dispatching);
                }
            });
            record(player, "COMMAND", source, dispatching, 1);
        }
    }

    /**
     * The location is captured before scheduling, so the firework appears where the player stood
     * when the reward was granted. If spawning fails, a burst of 20 particles is shown there
     * instead.
     */
    private void firework(Player player) {
        Location at = player.getLocation();
        core.scheduler().region(at, () -> {
            try {
                Firework firework = at.getWorld().spawn(at, Firework.class);
                FireworkMeta meta = firework.getFireworkMeta();
                meta.setPower(1);
                meta.addEffect(FireworkEffect.builder()
                        .withColor(Color.AQUA, Color.FUCHSIA)
                        .with(FireworkEffect.Type.BALL_LARGE).flicker(true).build());
                firework.setFireworkMeta(meta);
            } catch (Exception ignored) {
                at.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, at, 20, 0.5, 1, 0.5);
            }
        });
    }

    /**
     * Text is "<effect> [duration] [level]": "speed 1m 2" gives speed at level 2, with the
     * duration parsed by TimeUtil. Without a duration, or when it cannot be parsed, the default is
     * 30 seconds. An unknown effect gives nothing.
     */
    private void effect(Player player, Reward reward) {
        String[] parts = reward.text() == null ? new String[0] : reward.text().trim().split("\\s+");
        if (parts.length == 0) return;
        PotionEffectType type = potionOf(parts[0]);
        if (type == null) return;
        long millis = 30_000L;
        if (parts.length > 1) {
            Duration parsed = TimeUtil.parse(parts[1]);
            if (parsed != null) millis = parsed.toMillis();
        }
        // A level that is not a number becomes 1, and a level below 1 is raised to 1.
        int level = parts.length > 2 ? Math.max(1, parseInt(parts[2])) : 1;

        // Minecraft time runs at 50 ms per tick, so 30000 ms becomes 600 ticks. The amplifier is
        // zero-based, which makes level 1 amplifier 0.
        PotionEffect potion = new PotionEffect(type, (int) (millis / 50L), level - 1);
        // The effect is applied on the player's own entity scheduler, not on the calling thread.
        core.scheduler().entity(player, () -> player.addPotionEffect(potion));
    }

    @SuppressWarnings("deprecation")
    private static PotionEffectType potionOf(String id) {
        // "Jump Boost" becomes "jump_boost" and then "minecraft:jump_boost"; an id that already
        // has a namespace is kept as is. An unparsable key or a lookup error returns null, which
        // makes effect skip the reward.
        String cleaned = id.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        NamespacedKey key = NamespacedKey.fromString(cleaned.contains(":") ? cleaned : "minecraft:" + cleaned);
        if (key == null) return null;
        try {
            return Registry.EFFECT.get(key);
        } catch (Exception ex) {
            return null;
        }
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            // Falls back to 1 for any text that is not an integer.
            return 1;
        }
    }

    
    /**
     * Weighted draw: negative weights count as zero. If every weight is zero, one entry is picked
     * uniformly. For weights 1 and 3, the total is 4; a roll of 2.0 becomes 1.0 after the first
     * entry and -2.0 after the second, so the second is returned.
     */
    public Reward draw(List<Reward> pool) {
        if (pool == null || pool.isEmpty()) return null;
        double total = 0;
        for (Reward reward : pool) total += Math.max(0, reward.weight());
        if (total <= 0) {
            return pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
        }
        double roll = ThreadLocalRandom.current().nextDouble() * total;
        for (Reward reward : pool) {
            roll -= Math.max(0, reward.weight());
            if (roll <= 0) return reward;
        }
        // Reached only if floating-point rounding leaves the roll just above zero after the last
        // weight.
        return pool.get(pool.size() - 1);
    }

    /**
     * A null player or a null list counts as fitting. Only the 36 main and hotbar slots are
     * counted, so armor and off-hand slots are ignored, and only fully empty slots count as room.
     */
    public boolean fits(Player player, List<Reward> rewards) {
        if (player == null || rewards == null) return true;
        int needed = 0;
        for (Reward reward : rewards) needed += slotsNeeded(reward);
        if (needed == 0) return true;
        int free = 0;
        PlayerInventory inventory = player.getInventory();
        for (int slot = 0; slot < 36; slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null || item.getType().isAir()) free++;
        }
        return free >= needed;
    }

    /**
     * An ITEM counts as one slot whatever its amount, so 128 dirt counts 1. A BUNDLE counts the
     * sum of its inline or named contents. RANDOM and CHOICE count one slot per pick. Every other
     * type counts 0.
     */
    private int slotsNeeded(Reward reward) {
        if (reward.type() == RewardType.ITEM) return 1;
        if (reward.type() == RewardType.BUNDLE) {
            List<Reward> nested = reward.children().isEmpty()
                    ? bundle(reward.text()) : reward.children();
            int total = 0;
            for (Reward inner : nested) total += slotsNeeded(inner);
            return total;
        }
        if (reward.type() == RewardType.RANDOM || reward.type() == RewardType.CHOICE) {
            return reward.picks();
        }
        return 0;
    }

    /**
     * ITEM text is "<amount>x <custom id or material name>", for example "3x diamond sword". MONEY
     * alone formats its amount for the viewer's locale; other amounts are plain digits.
     */
    public String describe(Player viewer, Reward reward) {
        // A configured display text overrides the generated description, without its tags.
        if (reward.display() != null) return core.messages().plain(core.messages().parse(reward.display()));
        Locale locale = core.messages().locale(viewer);
        return switch (reward.type()) {
            case ITEM -> reward.item() == null ? "?"
                    : reward.item().amount() + "x "
                    + (reward.item().customId() != null ? reward.item().customId()
                    : reward.item().material().name().toLowerCase(Locale.ROOT).replace('_', ' '));
            case MONEY -> core.messages().plain(core.messages().render(viewer,
                    "reward.describe.money", "amount",
                    NumberUtil.format(reward.amountLong(), locale)));
            case TOKEN -> core.messages().plain(core.messages().render(viewer,
                    "reward.describe.token", "amount", String.valueOf(reward.amountLong()),
                    "token", reward.text() == null ? "-" : reward.text()));
            case PASS_XP -> core.messages().plain(core.messages().render(viewer,
                    "reward.describe.pass-xp", "amount", String.valueOf(reward.amountLong())));
            case PASS_TIER -> core.messages().plain(core.messages().render(viewer,
                    "reward.describe.pass-tier", "amount", String.valueOf(reward.amountLong())));
            case VANILLA_XP -> core.messages().plain(core.messages().render(viewer,
                    "reward.describe.xp", "amount", String.valueOf(reward.amountLong())));
            case COMMAND, SCRIPT ->
                    core.messages().plain(core.messages().render(viewer, "reward.describe.command"));
            case PERMISSION -> core.messages().plain(core.messages().render(viewer,
                    "reward.describe.permission", "perm", reward.text() == null ? "-" : reward.text()));
            case CRATE_KEY -> core.messages().plain(core.messages().render(viewer,
                    "reward.describe.crate", "amount", String.valueOf(reward.amountLong()),
                    "crate", reward.text() == null ? "-" : reward.text()));
            case RANDOM -> core.messages().plain(core.messages().render(viewer, "reward.describe.random"));
            case CHOICE -> core.messages().plain(core.messages().render(viewer, "reward.describe.choice"));
            case BUNDLE -> core.messages().plain(core.messages().render(viewer, "reward.describe.bundle"));
            default -> core.messages().plain(core.messages().render(viewer, "reward.describe.other"));
        };
    }

    /**
     * Produces one line per top-level reward; the contents of RANDOM, CHOICE and BUNDLE are not
     * expanded.
     */
    public List<Component> preview(Player viewer, List<Reward> rewards) {
        List<Component> lines = new ArrayList<>();
        if (rewards == null) return lines;
        for (Reward reward : rewards) {
            lines.add(core.messages().render(viewer, "quest.reward-line",
                    "reward", describe(viewer, reward)));
        }
        return lines;
    }

    private void say(Player player, Reward reward, String key, Object... placeholders) {
        // Nothing is sent when the reward is marked silent or when reward announcements are turned
        // off in settings.
        if (reward.silent() || !core.settings().announceRewards()) return;
        core.messages().send(player, key, placeholders);
    }

    private void record(Player player, String type, String source, String detail, long amount) {
        // Writes nothing when history is turned off. The detail is cut to 255 characters and the
        // source to 96 before the row is built.
        if (!core.settings().historyEnabled()) return;
        final String uuid = player.getUniqueId().toString();
        final String detailValue = detail == null ? null
                : detail.length() > 255 ? detail.substring(0, 255) : detail;
        final String sourceValue = source == null ? null
                : source.length() > 96 ? source.substring(0, 96) : source;
        // The insert runs asynchronously, and the timestamp is taken when that task runs. At
        // shutdown (choices drawn in onDisable) no task can be scheduled, so it runs here.
        Runnable insert = () -> core.database().insert(
                "INSERT INTO " + core.database().tHistory
                        + " (uuid, ts, type, quest, detail, amount) VALUES (?,?,?,?,?,?)",
                uuid, System.currentTimeMillis(), type, sourceValue, detailValue, amount);
        if (core.plugin().isEnabled()) core.scheduler().async(insert);
        else insert.run();
    }

    public int purge(long olderThanMillis) {
        // A zero or negative age deletes nothing. Otherwise rows older than now minus the age are
        // deleted: an age of 604800000 ms removes entries more than seven days old. The method
        // returns whatever update reports.
        if (olderThanMillis <= 0) return 0;
        return core.database().update(
                "DELETE FROM " + core.database().tHistory + " WHERE ts < ?",
                System.currentTimeMillis() - olderThanMillis);
    }
}
