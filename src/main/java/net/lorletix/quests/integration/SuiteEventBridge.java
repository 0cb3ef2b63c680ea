/*
 * Subscribes to optional events from other plugins and turns each one into quest objective
 * progress for an online player. Each bridge method looks up one event class by name, finds its
 * no-argument accessors, and registers a handler at MONITOR priority. The handler reads the event
 * through reflection, resolves a Player and an amount, then calls core.objectives() inside
 * core.scheduler().entity for that player. The registered set lets install() run more than once
 * without subscribing twice, and attached holds the labels that status() and the install log
 * report. Reflection failures become null and the event is skipped; exceptions thrown by a handler
 * go to core.errors().
 */
package net.lorletix.quests.integration;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.lorletix.quests.QuestsCore;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.EventExecutor;

/**
 * Bridges the other plugins' events on into quest objectives. Every class is
 * resolved by name and we only subscribe the ones that actually exist, so a
 * suite server runs with whatever is installed and ignores the rest.
 *
 * Reflection on the read accessors keeps this independent of any one version of
 * the events; the price is no compile-time safety.
 */
public final class SuiteEventBridge implements Listener {

    /** The reason prefix Shadow Quests stamps on money it dispenses itself. */
    public static final String OUR_REASON = "shadowquests:";

    /**
     * Every handler uses this for the logger, scheduler, objectives, error reporting and the
     * owning plugin.
     */
    private final QuestsCore core;
    /**
     * User-facing labels in the order they were found. Several bridges share a label, such as both
     * game bridges adding "minigames", so most of them check contains before adding. attached()
     * returns this live list, not a copy.
     */
    private final List<String> attached = new ArrayList<>();
    /**
     * Internal keys, one per bridge, that make each bridge run only once. They are kept apart from
     * the labels because a key and its label can differ, such as "balance" and "economy".
     */
    private final Set<String> registered = new HashSet<>();

    public SuiteEventBridge(QuestsCore core) {
        this.core = core;
    }

    /**
     * Subscribes every event we know how to read that is present right now.
     * Events already subscribed are skipped, so calling this again is safe.
     */
    public void install() {
        // The call order sets the label order in attached, so an economy-only server reports just
        // "economy".
        bridgeBalanceChange();
        bridgeShopTrade();
        bridgeAssetTrade();
        bridgeTokenMint();
        bridgeCrateOpen();
        bridgeGameStat();
        bridgeGameEnd();
        bridgeRegionEnter();
        bridgeVote();
        // The log line is written only when at least one bridge subscribed.
        if (!attached.isEmpty()) {
            core.logger().info("Suite events: " + String.join(", ", attached) + ".");
        }
    }

    /** A short human summary of what was found. */
    public String status() {
        // For example, after the balance and shop bridges subscribe, this returns "economy, shop".
        return attached.isEmpty() ? "none" : String.join(", ", attached);
    }

    public List<String> attached() {
        return attached;
    }

    // ---------------------------------------------------------------- balance

    private void bridgeBalanceChange() {
        if (registered.contains("balance")) return;
        Class<? extends Event> type = eventClass("net.lorletix.economy.api.event.BalanceChangeEvent");
        if (type == null) return;
        Method owner = method(type, "owner");
        Method delta = method(type, "delta");
        Method currency = method(type, "currency");
        Method reason = method(type, "reason");
        // Only owner and delta are required. When currency or reason cannot be found, the handler
        // uses an empty name or skips the reason filter.
        if (owner == null || delta == null) return;

        register(type, event -> {
            // Money Shadow Quests dispensed itself must not be counted, or a reward of
            // "currency" would be re-read here as an earning and so on.
            String why = reason == null ? "" : String.valueOf(call(reason, event));
            if (why != null && why.startsWith(OUR_REASON)) return;

            // uuidOf accepts a UUID, a Player, an OfflinePlayer or a UUID string, so the owner
            // accessor can return any of these.
            UUID uuid = uuidOf(call(owner, event));
            if (uuid == null) return;
            Object amount = call(delta, event);
            // A delta that is not a BigDecimal, or is exactly zero, produces no progress.
            if (!(amount instanceof BigDecimal) || ((BigDecimal) amount).signum() == 0) return;
            Player who = Bukkit.getPlayer(uuid);
            if (who == null) return;
            String name = currency == null ? "" : String.valueOf(call(currency, event));
            // The sign is dropped and the fraction truncated. A delta of -12.75 gives 12 with kind
            // money_spend, and 0.40 gives 0, which the next check rejects.
            final long value = ((BigDecimal) amount).abs().longValue();
            if (value <= 0) return;
            final String kind = ((BigDecimal) amount).signum() > 0 ? "money_earn" : "money_spend";
            // The objective update runs on the player's own entity scheduler, not on the thread
            // that fired the event.
            core.scheduler().entity(who, () -> core.objectives().named(who, kind, value, name, who.getLocation()));
        });
        registered.add("balance");
        attached.add("economy");
    }

    // ------------------------------------------------------------------- shop

    private void bridgeShopTrade() {
        if (registered.contains("shop")) return;
        Class<? extends Event> type = eventClass("net.lorletix.economy.api.event.ShopTradeEvent");
        if (type == null) return;
        Method player = method(type, "player");
        Method action = method(type, "action");
        Method item = method(type, "item");
        Method amount = method(type, "amount");
        // item and amount are optional. Without item the stack is null, and without amount one
        // unit is counted.
        if (player == null || action == null) return;

        register(type, event -> {
            Object who = call(player, event);
            if (!(who instanceof Player)) return;
            Player actor = (Player) who;
            // Only "SELL", in any case, counts as a sale. Every other value counts as a purchase,
            // including a null action, which becomes "NULL".
            String what = String.valueOf(call(action, event)).toUpperCase(Locale.ROOT);
            String kind = what.equals("SELL") ? "shop_sell" : "shop_buy";
            Object itemValue = call(item, event);
            final ItemStack stack = itemValue instanceof ItemStack ? (ItemStack) itemValue : null;
            // A non-numeric amount falls back to 1, and the Math.max below raises zero or a
            // negative amount to 1. So a trade always counts at least once.
            final long moved = amount == null ? 1 : toLong(call(amount, event), 1);
            core.scheduler().entity(actor, () ->
                    core.objectives().item(actor, kind, Math.max(1, moved), stack, actor.getLocation()));
        });
        registered.add("shop");
        if (!attached.contains("shop")) attached.add("shop");
    }

    // ----------------------------------------------------------------- market

    private void bridgeAssetTrade() {
        if (registered.contains("asset")) return;
        Class<? extends Event> type = eventClass("net.lorletix.economy.api.event.AssetTradeEvent");
        if (type == null) return;
        Method owner = method(type, "owner");
        Method asset = method(type, "asset");
        Method action = method(type, "action");
        Method value = method(type, "value");
        Method profit = method(type, "profit");
        // value and profit are optional. A missing accessor makes call return null, and toLong
        // turns that into 0, which suppresses that part of the update.
        if (owner == null || asset == null || action == null) return;

        register(type, event -> {
            UUID uuid = uuidOf(call(owner, event));
            if (uuid == null) return;
            Player who = Bukkit.getPlayer(uuid);
            if (who == null) return;
            String name = String.valueOf(call(asset, event));
            String what = String.valueOf(call(action, event)).toUpperCase(Locale.ROOT);
            // value is truncated to a whole number. For example, 9.99 moves 9, while 0.5 moves 0
            // and records no buy or sell.
            final long moved = toLong(call(value, event), 0);
            final long gained = profit == null ? 0 : toLong(call(profit, event), 0);
            core.scheduler().entity(who, () -> {
                if (moved > 0) {
                    // One trade can record two objectives: a buy or sell for the value moved, and
                    // crypto_profit for a positive profit. A loss or zero profit adds nothing.
                    core.objectives().named(who, what.equals("SELL") ? "crypto_sell" : "crypto_buy",
                            moved, name, who.getLocation());
                }
                if (gained > 0) {
                    core.objectives().named(who, "crypto_profit", gained, name, who.getLocation());
                }
            });
        });
        registered.add("asset");
        if (!attached.contains("market")) attached.add("market");
    }

    // ------------------------------------------------------------------ token

    private void bridgeTokenMint() {
        if (registered.contains("token")) return;
        Class<? extends Event> type = eventClass("net.lorletix.economy.api.event.TokenMintEvent");
        if (type == null) return;
        Method owner = method(type, "owner");
        Method token = method(type, "token");
        Method amount = method(type, "amount");
        if (owner == null || amount == null) return;
        register(type, event -> {
            UUID uuid = uuidOf(call(owner, event));
            if (uuid == null) return;
            Player who = Bukkit.getPlayer(uuid);
            if (who == null) return;
            final long minted = toLong(call(amount, event), 0);
            // Minting zero or a negative amount is ignored.
            if (minted <= 0) return;
            String name = token == null ? "" : String.valueOf(call(token, event));
            core.scheduler().entity(who, () ->
                    core.objectives().named(who, "token_earn", minted, name, who.getLocation()));
        });
        registered.add("token");
        if (!attached.contains("token")) attached.add("token");
    }

    // ------------------------------------------------------------------ crate

    private void bridgeCrateOpen() {
        if (registered.contains("crate")) return;
        // Try both known packages for CrazyChest's event.
        Class<? extends Event> type = eventClass("com.shadow.crazychest.api.event.CrateOpenEvent");
        // The event class is looked up under a second package name when the first is missing. Both
        // names share the "crate" key, so only one is ever subscribed.
        if (type == null) type = eventClass("net.lorletix.crazychest.api.event.CrateOpenEvent");
        if (type == null) return;
        Method player = method(type, "player");
        Method crate = method(type, "crate");
        // crate is optional; without it the crate name is empty and each opening counts once.
        if (player == null) return;
        register(type, event -> {
            Object who = call(player, event);
            if (!(who instanceof Player)) return;
            Player actor = (Player) who;
            String name = crate == null ? "" : String.valueOf(call(crate, event));
            core.scheduler().entity(actor, () ->
                    core.objectives().named(actor, "crate_open", 1, name, actor.getLocation()));
        });
        registered.add("crate");
        if (!attached.contains("crate")) attached.add("crate");
    }

    // ------------------------------------------------------------------ games

    private void bridgeGameStat() {
        if (registered.contains("gamestat")) return;
        Class<? extends Event> type = eventClass("net.lorletix.games.api.event.GameStatEvent");
        if (type == null) return;
        Method player = method(type, "player");
        Method stat = method(type, "stat");
        Method delta = method(type, "delta");
        Method game = method(type, "game");
        // game is optional, but player, stat and delta are all required.
        if (player == null || stat == null || delta == null) return;

        register(type, event -> {
            UUID uuid = uuidOf(call(player, event));
            if (uuid == null) return;
            Player who = Bukkit.getPlayer(uuid);
            if (who == null) return;
            // The stat is lower-cased before matching. For example, "Kills" with delta 3 records
            // game_kill 3, while "deaths" maps to null and is dropped.
            String name = String.valueOf(call(stat, event)).toLowerCase(Locale.ROOT);
            final long by = toLong(call(delta, event), 0);
            // A non-positive or non-numeric delta is discarded before the stat name is mapped.
            if (by <= 0) return;
            String gameName = game == null ? "" : String.valueOf(call(game, event));
            final String kind = switch (name) {
                case "win", "wins" -> "game_win";
                case "played", "plays", "games" -> "game_play";
                case "kill", "kills" -> "game_kill";
                default -> null;
            };
            if (kind == null) return;
            core.scheduler().entity(who, () ->
                    core.objectives().named(who, kind, by, gameName, who.getLocation()));
        });
        registered.add("gamestat");
        if (!attached.contains("minigames")) attached.add("minigames");
    }

    private void bridgeGameEnd() {
        if (registered.contains("gameend")) return;
        Class<? extends Event> type = eventClass("net.lorletix.games.api.event.GameMatchEndEvent");
        if (type == null) return;
        Method winner = method(type, "winner");
        Method game = method(type, "game");
        // Only the winner accessor is required. The value it returns is turned into text and
        // matched against an exact online player name.
        if (winner == null) return;
        register(type, event -> {
            Object who = call(winner, event);
            if (who == null) return;
            // A winner that is not online, or whose text is not a player name, produces no win.
            Player champion = Bukkit.getPlayerExact(String.valueOf(who));
            if (champion == null) return;
            String gameName = game == null ? "" : String.valueOf(call(game, event));
            core.scheduler().entity(champion, () ->
                    core.objectives().named(champion, "game_win", 1, gameName, champion.getLocation()));
        });
        registered.add("gameend");
        if (!attached.contains("minigames")) attached.add("minigames");
    }

    // ---------------------------------------------------------------- regions

    private void bridgeRegionEnter() {
        if (registered.contains("region")) return;
        Class<? extends Event> type = eventClass("net.lorletix.regions.api.event.RegionEnterEvent");
        if (type == null) return;
        Method player = method(type, "player");
        Method region = method(type, "region");
        // Both player and region are required. A null region value becomes an empty name rather
        // than skipping the event.
        if (player == null || region == null) return;
        register(type, event -> {
            Object who = call(player, event);
            if (!(who instanceof Player)) return;
            Player actor = (Player) who;
            Object found = call(region, event);
            String name = found == null ? "" : String.valueOf(found);
            core.scheduler().entity(actor, () ->
                    core.objectives().named(actor, "region_enter", 1, name, actor.getLocation()));
        });
        registered.add("region");
        if (!attached.contains("regions")) attached.add("regions");
    }

    // ------------------------------------------------------------------ votes

    private void bridgeVote() {
        if (registered.contains("vote")) return;
        Class<? extends Event> type = eventClass("com.vexsoftware.votifier.model.VotifierEvent");
        if (type == null) return;
        Method vote = method(type, "getVote");
        // The vote payload is read in two steps: getVote on the event, then getters on the object
        // it returns.
        if (vote == null) return;
        register(type, event -> {
            Object cast = call(vote, event);
            if (cast == null) return;
            // Username and service name are looked up on the payload's runtime class for each
            // event, since only the event class was resolved up front.
            String user = text(cast, "getUsername");
            // Blank usernames are skipped, and getPlayerExact below only matches players who are
            // online.
            if (user == null || user.isBlank()) return;
            Player who = Bukkit.getPlayerExact(user);
            if (who == null) return;
            String site = text(cast, "getServiceName");
            core.scheduler().entity(who, () ->
                    core.objectives().named(who, "vote", 1, site == null ? "" : site, who.getLocation()));
        });
        registered.add("vote");
        attached.add("votes");
    }

    // ----------------------------------------------------------------- plumbing

    /** Subscribes one handler to one event type, checking the type before it runs. */
    private void register(Class<? extends Event> type, Consumer<Event> handler) {
        // The type check ensures the accessor Method objects, resolved from this class, are
        // invoked only on instances of it.
        EventExecutor executor = (ignored, event) -> {
            if (!type.isInstance(event)) {
                return;
            }
            try {
                // Throwable is caught so a failing handler never escapes into event dispatch.
                // Errors are wrapped in a RuntimeException because report accepts an Exception.
                handler.accept(event);
            } catch (Throwable broken) {
                core.errors().report(broken instanceof Exception
                        ? (Exception) broken : new RuntimeException(broken), "suite event " + type.getSimpleName());
            }
        };
        // Monitor: observe, never alter, and run after anything that might.
        Bukkit.getPluginManager().registerEvent(type, this,
                EventPriority.MONITOR, executor, core.plugin(), true);
    }

    /** Resolves an event class only if it exists and is a real event. */
    @SuppressWarnings("unchecked")
    private Class<? extends Event> eventClass(String name) {
        try {
            // Catching Throwable covers a missing class and any linkage failure while loading it.
            // Either way the bridge treats the event as absent.
            Class<?> found = Class.forName(name);
            // A class that exists but does not extend Event yields null, so its bridge is skipped
            // as if the class were missing.
            return Event.class.isAssignableFrom(found) ? (Class<? extends Event>) found : null;
        } catch (Throwable absent) {
            return null;
        }
    }

    private static Method method(Class<?> type, String name) {
        try {
            // getMethod finds only public no-argument methods, inherited ones included. Any
            // failure returns null, which callers treat as a missing accessor.
            return type.getMethod(name);
        } catch (Throwable missing) {
            return null;
        }
    }

    private Object call(Method method, Object on) {
        // A null method stands for an optional accessor that was not found. Returning null lets
        // callers treat it the same as a failed call.
        if (method == null || on == null) {
            return null;
        }
        try {
            return method.invoke(on);
        } catch (Throwable broken) {
            // Invocation failures are swallowed. Callers then see null and fall back, for example
            // to a zero amount or a skipped event.
            return null;
        }
    }

    private String text(Object on, String getter) {
        try {
            Object value = on.getClass().getMethod(getter).invoke(on);
            // A null result stays null instead of becoming the text "null", so the vote handler
            // can tell a missing value apart.
            return value == null ? null : String.valueOf(value);
        } catch (Throwable broken) {
            return null;
        }
    }

    /** Pulls a UUID out of whatever an event handed us, however it was shaped. */
    private static UUID uuidOf(Object value) {
        if (value instanceof UUID) {
            return (UUID) value;
        }
        if (value instanceof Player) {
            return ((Player) value).getUniqueId();
        }
        if (value instanceof OfflinePlayer) {
            return ((OfflinePlayer) value).getUniqueId();
        }
        // A string is accepted only in UUID form; a player name or other text returns null here.
        if (value instanceof String) {
            try {
                return UUID.fromString((String) value);
            } catch (IllegalArgumentException notAUuid) {
                return null;
            }
        }
        return null;
    }

    /**
     * Decimal values are truncated toward zero, so 2.9 gives 2 and -2.9 gives -2. Null or
     * non-numeric input returns the caller's fallback.
     */
    private static long toLong(Object value, long fallback) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).longValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return fallback;
    }
}
