package net.lorletix.quests.core.gui;

import net.lorletix.quests.QuestsCore;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * A menu whose items fill a content area one page at a time.
 *
 * <p>Subclasses say where items go ({@link #contentSlots()}), how many there are
 * ({@link #itemCount()}) and how one is drawn ({@link #drawItem(int, int)}); their
 * {@code build()} calls {@link #drawPage()}, {@link #drawEmpty(int)} and
 * {@link #drawPagination(int, int, Material)}. The page is kept between refreshes and is always
 * within 0..last page, so a list that shrank shows its new last page.</p>
 */
public abstract class PaginatedMenu extends Menu {

    /** Zero-based page shown by the next build. */
    private int page;

    protected PaginatedMenu(QuestsCore core, Player viewer) {
        super(core, viewer);
    }

    /** The slots that hold items, in filling order. */
    protected abstract int[] contentSlots();

    /** How many items the list holds right now. */
    protected abstract int itemCount();

    /** Draws item {@code index} of the list into {@code slot}. */
    protected abstract void drawItem(int index, int slot);

    /** Draws the items of the current page into the content slots. */
    protected void drawPage() {
        int[] slots = contentSlots();
        int count = itemCount();
        page = bounded(page);
        int start = page * slots.length;
        for (int i = 0; i < slots.length && start + i < count; i++) {
            drawItem(start + i, slots[i]);
        }
    }

    /** Places the "nothing here" marker on {@code slot} when the list is empty. */
    protected void drawEmpty(int slot) {
        if (itemCount() > 0) {
            return;
        }
        set(slot, ItemBuilder.of(Material.GRAY_DYE).name(text("menu.empty")).hideAll().build());
    }

    /**
     * Places the previous/next arrows, each only when there is a page in its direction. Their
     * names get {@code <page>}, the page the arrow leads to, and {@code <pages>}, both counted
     * from 1. A click moves one page and rebuilds the menu.
     */
    protected void drawPagination(int previousSlot, int nextSlot, Material material) {
        page = bounded(page);
        int pages = pages();
        if (page > 0) {
            set(previousSlot, ItemBuilder.of(material)
                    .name(text("menu.previous", "page", String.valueOf(page), "pages", String.valueOf(pages)))
                    .hideAll().build(), event -> turn(-1));
        }
        if (page < pages - 1) {
            set(nextSlot, ItemBuilder.of(material)
                    .name(text("menu.next", "page", String.valueOf(page + 2), "pages", String.valueOf(pages)))
                    .hideAll().build(), event -> turn(1));
        }
    }

    /** Selects page {@code page} (zero-based), kept within 0..last page; takes effect on the next build. */
    protected void page(int page) {
        this.page = bounded(page);
    }

    private void turn(int delta) {
        int target = bounded(page + delta);
        if (target == page) {
            return;
        }
        pageSound();
        page = target;
        refresh();
    }

    /** Number of pages, at least 1 so an empty list still has a first page. */
    private int pages() {
        int perPage = contentSlots().length;
        int count = itemCount();
        if (perPage == 0 || count <= 0) {
            return 1;
        }
        return (count + perPage - 1) / perPage;
    }

    private int bounded(int candidate) {
        return Math.max(0, Math.min(pages() - 1, candidate));
    }

}
