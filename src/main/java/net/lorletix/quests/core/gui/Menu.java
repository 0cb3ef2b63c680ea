package net.lorletix.quests.core.gui;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.lorletix.quests.QuestsCore;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Base class for a plugin-owned menu.
 *
 * <p>A menu owns its {@link Inventory}, so {@link InventoryClickEvent} can be
 * filtered by comparing {@code event.getInventory().getHolder()} to this object
 * instead of matching titles.</p>
 */
public abstract class Menu implements InventoryHolder {

    protected final QuestsCore core;
    protected final Player viewer;

    private final Map<Integer, Consumer<InventoryClickEvent>> handlers = new HashMap<>();
    private Inventory inventory;
    private long lastClick;

    /** The menu this one was opened from — {@link #back()} restores it. */
    private Menu parent;

    protected Menu(QuestsCore core, Player viewer) {
        this.core = core;
        this.viewer = viewer;
    }

    protected abstract Component title();

    protected abstract int rows();

    /**
     * Populates the inventory. Implementations should be a pure function of
     * their state so the menu can be rebuilt whenever progress changes.
     */
    protected abstract void build();

    @Override
    public Inventory getInventory() {
        if (inventory == null) {
            // Created once, lazily. title() and rows() are read only here, so changes need
            // reopen(). Size is rows*9 within 9..54: rows 0 gives 9, rows 7 gives 54.
            inventory = Bukkit.createInventory(this, Math.max(9, Math.min(54, rows() * 9)), title());
        }
        return inventory;
    }

    /** The menu this one was opened from, restored by {@link #back()}. */
    public Menu parent(Menu parent) {
        this.parent = parent;
        return this;
    }

    public Menu parent() {
        return parent;
    }

    public void open() {
        // Ensures the inventory field is non-null before it is cleared.
        getInventory();
        // Handlers are cleared together with the items, so a slot left empty by this build cannot
        // run an old handler.
        handlers.clear();
        inventory.clear();
        build();
        viewer.openInventory(inventory);
    }

    /**
     * Re-runs {@link #build()} against the same inventory, or opens the menu
     * if it has no inventory yet.
     */
    public void refresh() {
        if (inventory == null) {
            open();
            return;
        }
        handlers.clear();
        inventory.clear();
        build();
    }

    /**
     * Rebuilds into a fresh inventory and reopens it, so a changed title or
     * size takes effect.
     */
    public void reopen() {
        this.inventory = null;
        open();
    }

    /** Places an item without a click handler. */
    protected void set(int slot, ItemStack item) {
        set(slot, item, null);
    }

    protected void set(int slot, ItemStack item, Consumer<InventoryClickEvent> onClick) {
        // Out-of-range slots are dropped silently. The check also creates the inventory, so the
        // field is set below.
        if (slot < 0 || slot >= getInventory().getSize()) {
            return;
        }
        inventory.setItem(slot, item);
        if (onClick != null) {
            handlers.put(slot, onClick);
        } else {
            // A null handler removes any handler set earlier for this slot.
            handlers.remove(slot);
        }
    }

    /**
     * Fills every empty slot with {@code filler}. Cheap alternative to painting
     * a border pane by pane.
     */
    protected void fillEmpty(ItemStack filler) {
        if (filler == null) {
            return;
        }
        Inventory inv = getInventory();
        for (int slot = 0; slot < inv.getSize(); slot++) {
            // Empty slots read as null, so only gaps are filled; call this after placing the real
            // items.
            if (inv.getItem(slot) == null) {
                inv.setItem(slot, filler);
            }
        }
    }

    /** Fills the empty border slots with a nameless pane of {@code material}. */
    protected void frame(Material material) {
        if (material == null || material == Material.AIR) {
            return;
        }
        ItemStack pane = ItemBuilder.of(material).name(Component.text(" ")).hideAll().build();
        // Only border slots still empty get the pane, so call this after placing the items.
        for (int slot : Slots.border(rows())) {
            if (getInventory().getItem(slot) == null) {
                inventory.setItem(slot, pane);
            }
        }
    }

    /** Places a nameless pane of {@code material} on the given slots. */
    protected void paint(int[] slots, Material material) {
        if (material == null || material == Material.AIR || slots == null) {
            return;
        }
        ItemStack pane = ItemBuilder.of(material).name(Component.text(" ")).hideAll().build();
        for (int slot : slots) {
            set(slot, pane);
        }
    }

    /** Convenience text/lore accessors that always use this player's language. */
    protected Component text(String key, Object... placeholders) {
        return core.messages().render(viewer, key, placeholders);
    }

    protected List<Component> lore(String key, Object... placeholders) {
        return core.messages().renderLines(viewer, key, placeholders);
    }

    protected Component mini(String raw, Object... placeholders) {
        return core.messages().parse(raw, placeholders);
    }

    protected Locale locale() {
        return core.messages().locale(viewer);
    }

    /** Whether slot {@code rawSlot} (of this menu's inventory) takes clicks/drags. */
    public boolean allowsItemMovement(int rawSlot) {
        return false;
    }

    /**
     * Whether clicks on the viewer's bottom (their own) inventory behave
     * normally. Locked by default.
     */
    public boolean allowsExternalInsert() {
        return false;
    }

    /** Invoked by the central listener. Do not override. */
    public final void handleClick(InventoryClickEvent event) {
        // Raw slots of the viewer's own inventory are at or above the menu size, where set() never
        // registers handlers.
        Consumer<InventoryClickEvent> handler = handlers.get(event.getRawSlot());
        if (handler == null) {
            return;
        }
        // Debounce clicks arriving within 100 ms of the previous one.
        long now = System.currentTimeMillis();
        // The debounce covers all slots of this menu together. Clicks without a handler do not
        // reset it.
        if (now - lastClick < 100) {
            return;
        }
        lastClick = now;
        handler.accept(event);
    }

    /** Called when the view closes. Use it to flush pending edits, if any. */
    public void onClose() {
        // no-op by default
    }

    public Player viewer() {
        return viewer;
    }

    // -------------------------------------------------------------- helpers

    protected void close() {
        core.scheduler().entity(viewer, viewer::closeInventory);
    }

    /** Returns to the parent menu, or closes when there is none. */
    protected void back() {
        if (parent != null) {
            // The parent reuses its own inventory and runs its build() again.
            parent.open();
        } else {
            close();
        }
    }

    /** Opens a menu on the next tick through the viewer's scheduler. */
    protected void openLater(Menu menu) {
        // Delayed by one tick.
        core.scheduler().entityLater(viewer, menu::open, 1L);
    }

    // Menu sound palette.
    protected void click() {
        viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.2f);
    }

    protected void pageSound() {
        viewer.playSound(viewer.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 0.7f, 1.1f);
    }

    protected void success() {
        viewer.playSound(viewer.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.6f, 1.4f);
    }

    protected void bigSuccess() {
        viewer.playSound(viewer.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.6f, 1.2f);
    }

    protected void error() {
        viewer.playSound(viewer.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.6f, 0.7f);
    }

}
