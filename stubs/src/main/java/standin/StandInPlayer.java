// Part of the stand-in server (not Paper's API): a connected player, and what it received.
package standin;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import net.kyori.adventure.title.TitlePart;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Statistic;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

import standin.item.StandInInventory;
import standin.item.StandInPlayerInventory;

/**
 * A player. Everything sent to it (messages, titles, action bars, sounds) is recorded as plain
 * text. The same object stands for the player across sessions: quitting takes it offline (its
 * entity scheduler retires), joining again brings it back with its inventory, levels and rights.
 */
public final class StandInPlayer extends StandInLivingEntity implements Player {

    private final String name;
    private final Recorder recorder = new Recorder();
    private final List<String> buttons = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final StandInPlayerInventory inventory;
    private final StandInInventoryView ownView;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final Map<Statistic, Integer> statistics = new ConcurrentHashMap<>();
    private final InetSocketAddress address;
    private volatile StandInInventoryView openView;
    private volatile boolean closing;
    private volatile Component displayName;
    private volatile Locale locale = Locale.US;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private int level;
    private float exp;
    private int totalExperience;
    private volatile boolean online;
    private volatile boolean playedBefore;
    private volatile boolean sprinting;
    private volatile boolean sneaking;
    private volatile boolean flying;
    private volatile boolean swimming;
    private volatile boolean gliding;
    private volatile boolean sleeping;
    private volatile long lastAction = System.currentTimeMillis();

    StandInPlayer(StandInServer server, UUID id, String name, Location spawn, int port) {
        super(server, id, EntityType.PLAYER, spawn);
        this.name = name;
        this.displayName = Component.text(name);
        this.inventory = new StandInPlayerInventory(this);
        // The view with no menu open: the player's own inventory under a 9-slot crafting area, so
        // raw slots 9-35 are storage and 36-44 the hotbar, as in the real crafting view.
        this.ownView = new StandInInventoryView(this, new StandInInventory(this, 9, Component.text("Crafting")),
                Component.text("Crafting"));
        this.address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
    }

    // ------------------------------------------------------------------ session

    void connect() {
        restore();
        online = true;
        lastAction = System.currentTimeMillis();
    }

    /** After the first join event: from now on the player has played before. */
    void joined() {
        playedBefore = true;
    }

    void disconnect() {
        online = false;
        remove();
    }

    @Override
    protected void onDeath() {
        // A dead player stays in the world until healed (setHealth above 0).
    }

    // ------------------------------------------------------------------ identity

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component name) {
        this.displayName = name == null ? Component.text(this.name) : name;
    }

    @Override
    public Locale locale() {
        return locale;
    }

    /** Stand-in: the client's language. */
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    @Override
    public InetSocketAddress getAddress() {
        return online ? address : null;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    // ------------------------------------------------------------------ permissions

    @Override
    public boolean isOp() {
        return server.isOp(getUniqueId());
    }

    @Override
    public void setOp(boolean value) {
        server.setOp(getUniqueId(), value);
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.permissions().has(permission, isOp(), permissions);
    }

    @Override
    public boolean isPermissionSet(String permission) {
        return server.permissions().isSet(permission, isOp(), permissions);
    }

    /** Stand-in: grants a node (a node ending in ".*" grants every node under it). */
    public void addPermission(String node) {
        setPermission(node, true);
    }

    /** Stand-in: sets a node explicitly, true or false (false denies it even to an operator). */
    public void setPermission(String node, boolean value) {
        permissions.put(node.toLowerCase(Locale.ROOT), value);
    }

    /** Stand-in: forgets an explicit setting of the node. */
    public void removePermission(String node) {
        permissions.remove(node.toLowerCase(Locale.ROOT));
    }

    // ------------------------------------------------------------------ output

    @Override
    public void sendMessage(String message) {
        recorder.message(Recorder.plain(message));
    }

    @Override
    public void sendMessage(Component message) {
        recorder.message(Recorder.plain(message));
        recordButtons(message);
    }

    /** Keeps the command of each run_command click event in the message, as a click would run it. */
    private void recordButtons(Component part) {
        var click = part.clickEvent();
        if (click != null && click.action() == net.kyori.adventure.text.event.ClickEvent.Action.RUN_COMMAND
                && click.payload() instanceof net.kyori.adventure.text.event.ClickEvent.Payload.Text text) {
            buttons.add(text.value());
        }
        part.children().forEach(this::recordButtons);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) {
        recorder.message(Recorder.plain(message));
    }

    @Override
    public void sendActionBar(Component message) {
        recorder.actionBar(Recorder.plain(message));
    }

    @Override
    public void showTitle(Title title) {
        String subtitle = Recorder.plain(title.subtitle());
        recorder.title(Recorder.plain(title.title()) + (subtitle.isEmpty() ? "" : " | " + subtitle));
    }

    @Override
    public <T> void sendTitlePart(TitlePart<T> part, T value) {
        if (part == TitlePart.TITLE) {
            recorder.title(Recorder.plain((Component) value));
        } else if (part == TitlePart.SUBTITLE) {
            recorder.title("| " + Recorder.plain((Component) value));
        }
        // TIMES only changes how long a title shows: nothing to record.
    }

    @Override
    public void playSound(Sound sound) {
        recordSound(sound.name().asString(), sound.volume(), sound.pitch());
    }

    @Override
    public void playSound(Sound sound, double x, double y, double z) {
        playSound(sound);
    }

    @Override
    public void playSound(Sound sound, Sound.Emitter emitter) {
        playSound(sound);
    }

    @Override
    public void playSound(Location location, org.bukkit.Sound sound, float volume, float pitch) {
        recordSound(sound.getKey().asString(), volume, pitch);
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        String key = sound.toLowerCase(Locale.ROOT);
        recordSound(key.indexOf(':') < 0 ? "minecraft:" + key : key, volume, pitch);
    }

    private void recordSound(String key, float volume, float pitch) {
        recorder.sound("sound " + key + " " + volume + " " + pitch);
    }

    /** Stand-in: the chat messages received, as plain text lines. */
    public List<String> messages() {
        return recorder.messages();
    }

    /** Stand-in: the titles received, "title | subtitle". */
    public List<String> titles() {
        return recorder.titles();
    }

    /** Stand-in: the action bars received. */
    public List<String> actionBars() {
        return recorder.actionBars();
    }

    /** Stand-in: the sounds played, "sound namespace:key volume pitch". */
    public List<String> sounds() {
        return recorder.sounds();
    }

    /** Stand-in: the commands of the chat buttons (run_command click events) received, in order. */
    public List<String> buttons() {
        return List.copyOf(buttons);
    }

    /** Stand-in: forgets everything received so far. */
    public void clearOutput() {
        buttons.clear();
        recorder.clear();
    }

    /** Everything received since the last call, in order (for the console's "see"). */
    List<String> unseenOutput() {
        return recorder.unseen();
    }

    // ------------------------------------------------------------------ actions

    /** Stand-in: the player walks to a location (counts as activity). */
    public void move(Location to) {
        markAction();
        teleport(to);
    }

    /** Stand-in: makes the player look idle for this long. */
    public void setIdle(Duration idle) {
        lastAction = System.currentTimeMillis() - idle.toMillis();
    }

    private void markAction() {
        lastAction = System.currentTimeMillis();
    }

    @Override
    public Duration getIdleDuration() {
        return Duration.ofMillis(Math.max(0, System.currentTimeMillis() - lastAction));
    }

    @Override
    public boolean performCommand(String command) {
        markAction();
        return server.dispatchCommand(this, command);
    }

    @Override
    public void chat(String message) {
        markAction();
        if (message.startsWith("/")) {
            server.call(() -> performCommand(message.substring(1)));
        } else {
            server.chat(this, message);
        }
    }

    // ------------------------------------------------------------------ inventory and menus

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView openInventory(Inventory top) {
        if (openView != null) {
            closeInventory();
        }
        Component title = top instanceof StandInInventory standIn ? standIn.title() : Component.text("Chest");
        StandInInventoryView view = new StandInInventoryView(this, top, title);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return null;
        }
        openView = view;
        top.getViewers().add(this);
        return view;
    }

    @Override
    public InventoryView getOpenInventory() {
        StandInInventoryView view = openView;
        return view != null ? view : ownView;
    }

    @Override
    public void closeInventory() {
        StandInInventoryView view = openView;
        if (view == null || closing) {
            return;
        }
        closing = true;
        try {
            server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        } finally {
            closing = false;
        }
        view.getTopInventory().getViewers().remove(this);
        if (openView == view) {
            openView = null;
        }
        ItemStack cursor = view.getCursor();
        if (cursor != null) {
            view.setCursor(null);
            for (ItemStack left : inventory.addItem(cursor).values()) {
                getWorld().dropItemNaturally(getLocation(), left);
            }
        }
    }

    @Override
    public void updateInventory() {
        // The stand-in has no client to resend the inventory to; the inventory object is the truth.
    }

    /**
     * Stand-in: clicks a raw slot of the open view (on the main thread). Fires InventoryClickEvent;
     * if no handler cancels it and the slot holds an item, the item moves like a shift-click: from
     * the open menu into the player's inventory, or from the player's inventory into the menu.
     *
     * @return true when the click was not cancelled
     */
    public boolean click(int rawSlot, ClickType type) {
        return server.call(() -> {
            markAction();
            InventoryView view = getOpenInventory();
            InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, type);
            server.getPluginManager().callEvent(event);
            if (event.isCancelled() || openView != view) {
                return !event.isCancelled();
            }
            ItemStack item = view.getItem(rawSlot);
            if (item != null && !item.getType().isAir()) {
                Inventory from = view.getInventory(rawSlot);
                Inventory to = from == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
                view.setItem(rawSlot, null);
                Map<Integer, ItemStack> left = to.addItem(item.clone());
                if (!left.isEmpty()) {
                    view.setItem(rawSlot, left.values().iterator().next());
                }
            }
            return true;
        });
    }

    /**
     * Stand-in: drags a stack over raw slots of the open view, split evenly (at least one each).
     * Fires InventoryDragEvent; if not cancelled, the slots receive their share.
     *
     * @return true when the drag was not cancelled
     */
    public boolean drag(ItemStack stack, int... rawSlots) {
        return server.call(() -> {
            markAction();
            InventoryView view = getOpenInventory();
            int share = Math.max(1, stack.getAmount() / Math.max(1, rawSlots.length));
            Map<Integer, ItemStack> placed = new LinkedHashMap<>();
            for (int raw : rawSlots) {
                ItemStack part = stack.clone();
                part.setAmount(share);
                placed.put(raw, part);
            }
            InventoryDragEvent event = new InventoryDragEvent(view, null, stack.clone(), false, placed);
            server.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                return false;
            }
            for (Map.Entry<Integer, ItemStack> entry : placed.entrySet()) {
                view.setItem(entry.getKey(), entry.getValue());
            }
            return true;
        });
    }

    /**
     * Stand-in: the open menu as text: its title, then one line per non-empty top slot,
     * "slot: name | lore line | ...". "(no menu open)" without one.
     */
    public String describeOpenMenu() {
        StandInInventoryView view = openView;
        if (view == null) {
            return "(no menu open)";
        }
        StringBuilder out = new StringBuilder(view.getTitle());
        Inventory top = view.getTopInventory();
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item == null || item.getType().isAir()) {
                continue;
            }
            ItemMeta meta = item.getItemMeta();
            String itemName = meta != null && meta.hasDisplayName() ? Recorder.plain(meta.displayName())
                    : item.getType().name();
            out.append('\n').append(slot).append(": ").append(itemName);
            if (item.getAmount() > 1) {
                out.append(" x").append(item.getAmount());
            }
            List<Component> lore = meta == null ? null : meta.lore();
            if (lore != null) {
                for (Component line : lore) {
                    out.append(" | ").append(Recorder.plain(line));
                }
            }
        }
        return out.toString();
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        if (mode == null) {
            throw new IllegalArgumentException("Mode cannot be null");
        }
        this.gameMode = mode;
    }

    // ------------------------------------------------------------------ experience

    private static int xpToNextLevel(int level) {
        return level >= 30 ? 112 + (level - 30) * 9 : level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2;
    }

    @Override
    public synchronized void giveExp(int amount) {
        exp += (float) amount / xpToNextLevel(level);
        totalExperience = (int) Math.max(0, Math.min(Integer.MAX_VALUE, (long) totalExperience + amount));
        while (exp < 0) {
            float points = exp * xpToNextLevel(level);
            if (level > 0) {
                giveExpLevels(-1);
                exp = 1 + points / xpToNextLevel(level);
            } else {
                giveExpLevels(-1);
                exp = 0;
            }
        }
        while (exp >= 1) {
            exp = (exp - 1) * xpToNextLevel(level);
            giveExpLevels(1);
            exp /= xpToNextLevel(level);
        }
    }

    @Override
    public synchronized void giveExpLevels(int amount) {
        level += amount;
        if (level < 0) {
            level = 0;
            exp = 0;
            totalExperience = 0;
        }
    }

    @Override
    public synchronized int getLevel() {
        return level;
    }

    @Override
    public synchronized void setLevel(int level) {
        if (level < 0) {
            throw new IllegalArgumentException("Experience level must not be negative (" + level + ")");
        }
        this.level = level;
    }

    @Override
    public synchronized float getExp() {
        return exp;
    }

    @Override
    public synchronized void setExp(float exp) {
        if (exp < 0 || exp > 1) {
            throw new IllegalArgumentException("Experience progress must be between 0.0 and 1.0 (" + exp + ")");
        }
        this.exp = exp;
    }

    @Override
    public synchronized int getTotalExperience() {
        return totalExperience;
    }

    @Override
    public synchronized void setTotalExperience(int exp) {
        if (exp < 0) {
            throw new IllegalArgumentException("Total experience points must not be negative (" + exp + ")");
        }
        this.totalExperience = exp;
    }

    // ------------------------------------------------------------------ statistics

    @Override
    public int getStatistic(Statistic statistic) {
        return statistics.getOrDefault(statistic, 0);
    }

    @Override
    public void setStatistic(Statistic statistic, int value) {
        if (value < 0) {
            throw new IllegalArgumentException("Value must be greater than or equal to 0");
        }
        statistics.put(statistic, value);
    }

    @Override
    public void incrementStatistic(Statistic statistic) {
        incrementStatistic(statistic, 1);
    }

    @Override
    public void incrementStatistic(Statistic statistic, int amount) {
        if (amount <= 0) {
            throw new IllegalArgumentException("Amount must be greater than 0");
        }
        statistics.merge(statistic, amount, Integer::sum);
    }

    // ------------------------------------------------------------------ movement state

    @Override
    public boolean isSprinting() {
        return sprinting;
    }

    @Override
    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    @Override
    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    @Override
    public void setFlying(boolean flying) {
        this.flying = flying;
    }

    @Override
    public boolean isSwimming() {
        return swimming;
    }

    @Override
    public void setSwimming(boolean swimming) {
        this.swimming = swimming;
    }

    @Override
    public boolean isGliding() {
        return gliding;
    }

    @Override
    public void setGliding(boolean gliding) {
        this.gliding = gliding;
    }

    @Override
    public boolean isSleeping() {
        return sleeping;
    }

    /** Stand-in: puts the player in (or out of) a bed. */
    public void setSleeping(boolean sleeping) {
        this.sleeping = sleeping;
    }

    @Override
    public String toString() {
        return "StandInPlayer{name=" + name + "}";
    }
}
