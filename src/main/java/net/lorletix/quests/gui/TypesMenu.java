/*
 * Shows the objective types of one category at a time as a paginated menu, with a row of category
 * tabs above the content and a close button below it. The constructor selects the first category,
 * or none when there are no categories, and build re-reads that category's types on every draw so
 * itemCount and drawItem work on the same list. Clicking a tab switches the category, resets to
 * the first page and reopens the menu a tick later. Clicking a type closes the menu and sends the
 * type id in a chat message that suggests the id as a command when clicked.
 */
package net.lorletix.quests.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.core.gui.ItemBuilder;
import net.lorletix.quests.core.gui.MenuLayout;
import net.lorletix.quests.core.gui.PaginatedMenu;
import net.lorletix.quests.core.gui.Slots;
import net.lorletix.quests.objective.ObjectiveType;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Browser of every objective type the server can run, grouped by category. */
public final class TypesMenu extends PaginatedMenu {

    private final MenuLayout layout;
    private final List<String> categories;
    /**
     * Null only when there are no categories; the title then shows "-" and the type list stays
     * empty.
     */
    private String category;
    private List<ObjectiveType> types;

    public TypesMenu(QuestsCore core, Player viewer) {
        super(core, viewer);
        layout = new MenuLayout(core.configs().menu("editor"), core.messages(), "types", viewer);
        categories = core.objectiveTypes().categories();
        category = categories.isEmpty() ? null : categories.get(0);
        // Filled here as well as in build, so itemCount has a list before the first draw.
        types = category == null ? List.of() : core.objectiveTypes().inCategory(category);
    }

    @Override protected Component title() {
        return layout.component("title", "lang:menu.types.title",
                "category", category == null ? "-" : categoryName(category));
    }

    /** Category display names are messages of their own. */
    private String categoryName(String id) {
        // Rendered for the viewer, then flattened to plain text; for example id "mining" reads the
        // message "objective.category.mining".
        return core.messages().plain(core.messages().render(viewer, "objective.category." + id));
    }

    @Override protected int rows() { return layout.rows("rows", 6); }
    /**
     * By default rows 1 to 4 hold types, leaving row 0 for tabs and the last row for paging and
     * the close button.
     */
    @Override protected int[] contentSlots() { return layout.slots("content", Slots.parse("9-44")); }
    @Override protected int itemCount() { return types.size(); }

    @Override
    protected void build() {
        // Re-read on every draw so a tab change is in effect before drawPage asks for items.
        types = category == null ? List.of() : core.objectiveTypes().inCategory(category);
        drawTabs();
        drawPage();
        drawPagination(layout.slot("previous", 45), layout.slot("next", 53), layout.material("page-material", Material.ARROW));
        set(layout.slot("back.slot", 49), ItemBuilder.of(Material.BARRIER).name(text("admin.types-close"))
                .hideAll().build(), e -> { click(); close(); });
    }

    private void drawTabs() {
        int[] slots = layout.slots("tabs", Slots.row(0));
        // With more categories than tab slots, the extra categories get no tab and cannot be
        // selected from this menu.
        for (int i = 0; i < categories.size() && i < slots.length; i++) {
            String id = categories.get(i);
            boolean selected = id.equals(category);
            // An empty category shows paper; otherwise the tab uses the icon of its first type,
            // and the lore count is the number of types inside.
            List<ObjectiveType> inside = core.objectiveTypes().inCategory(id);
            set(slots[i], ItemBuilder.of(inside.isEmpty() ? Material.PAPER : inside.get(0).icon())
                    .name(mini("<white>" + categoryName(id)))
                    .lore(lore("editor.category-lore", "count", String.valueOf(inside.size())))
                    .glow(selected).hideAll().build(), e -> {
                pageSound();
                category = id;
                // Back to the first page, since the new category may have fewer pages than the old
                // one.
                page(0);
                // Reopened a tick later, so the title names the new tab (refresh() keeps the old title).
                core.scheduler().entityLater(viewer, this::reopen, 1L);
            });
        }
    }

    @Override
    protected void drawItem(int index, int slot) {
        ObjectiveType type = types.get(index);
        List<Component> description = new ArrayList<>();
        description.add(text("editor.type-id", "id", type.id()));
        // The filter enum name is lower-cased with the root locale to form the key, so filter
        // MATERIAL reads "objective.filter.material".
        description.add(text("editor.type-filter", "filter", core.messages().plain(
                core.messages().render(viewer, "objective.filter." + type.filter().name().toLowerCase(Locale.ROOT)))));
        if (type.requiresTarget()) description.add(text("editor.type-needs-target"));
        description.add(Component.empty());
        description.addAll(lore("admin.types-copy"));
        set(slot, ItemBuilder.of(type.icon()).name(mini("<yellow>" + typeName(type)))
                .lore(description).hideAll().build(), e -> copy(type));
    }

    private void copy(ObjectiveType type) {
        click();
        close();
        // Clicking the message puts the type id into the player's chat box rather than running
        // anything.
        viewer.sendMessage(text("admin.type-copied", "type", type.id())
                .clickEvent(ClickEvent.suggestCommand(type.id())));
    }

    /** The type's message-defined name, falling back to the id with underscores as spaces. */
    private String typeName(ObjectiveType type) {
        // Without a message for the id, "break_block" is shown as "break block".
        String key = "objective.type." + type.id();
        if (core.messages().has(key)) return core.messages().plain(core.messages().render(viewer, key));
        return type.id().replace('_', ' ');
    }
}
