/*
 * Lets the viewer pick an objective type, sorted into category tabs along one row, and appends a
 * new objective of that type to the quest draft. The chosen tab lives in the category field. A tab
 * click changes it, resets the page and reopens the menu, and build then reloads the types for
 * that category. After the amount prompt the objective is added. The viewer then returns to the
 * parent list or, when the type has a filter or needs a target, goes into ObjectiveEditMenu for
 * the new objective.
 */
package net.lorletix.quests.gui.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.core.gui.ItemBuilder;
import net.lorletix.quests.core.gui.Menu;
import net.lorletix.quests.core.gui.MenuLayout;
import net.lorletix.quests.core.gui.PaginatedMenu;
import net.lorletix.quests.core.gui.Slots;
import net.lorletix.quests.objective.Objective;
import net.lorletix.quests.objective.ObjectiveType;
import net.lorletix.quests.quest.Quest;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public final class TypePickerMenu extends PaginatedMenu {

    private final MenuLayout layout;
    private final List<String> categories;
    /**
     * Null only when the registry has no categories, in which case types stays empty and the title
     * shows "-".
     */
    private String category;
    private List<ObjectiveType> types;

    public TypePickerMenu(QuestsCore core, Player viewer) {
        super(core, viewer);
        this.layout = new MenuLayout(core.configs().menu("editor"), core.messages(), "types", viewer);
        this.categories = core.objectiveTypes().categories();
        this.category = categories.isEmpty() ? null : categories.get(0);
        this.types = category == null ? List.of() : core.objectiveTypes().inCategory(category);
    }

    @Override
    protected Component title() {
        return layout.component("title", "lang:menu.types.title", "category",
                category == null ? "-" : categoryName(category));
    }

    private String categoryName(String id) {
        return core.messages().plain(core.messages().render(viewer, "objective.category." + id));
    }

    @Override
    protected int rows() {
        return layout.rows("rows", 6);
    }

    @Override
    protected int[] contentSlots() {
        // The default range 9-44 lies between the tab row and the bottom row that holds the page
        // and back buttons at 45, 49 and 53.
        return layout.slots("content", Slots.parse("9-44"));
    }

    @Override
    protected int itemCount() {
        return types.size();
    }

    @Override
    protected void build() {
        // Read again on each build so that a tab click takes effect when the menu is rebuilt.
        types = category == null ? List.of() : core.objectiveTypes().inCategory(category);

        drawTabs();
        drawPage();
        drawPagination(layout.slot("previous", 45), layout.slot("next", 53),
                layout.material("page-material", Material.ARROW));

        set(layout.slot("back.slot", 49), ItemBuilder.of(Material.ARROW)
                .name(layout.component("back.name", "lang:menu.back")).hideAll().build(), event -> {
            click();
            back();
        });
    }

    private void drawTabs() {
        int[] slots = layout.slots("tabs", Slots.row(0));
        // Categories beyond the tab slots are not drawn, e.g. 12 categories with 9 tab slots show
        // only the first 9.
        for (int i = 0; i < categories.size() && i < slots.length; i++) {
            String id = categories.get(i);
            boolean selected = id.equals(category);
            List<ObjectiveType> inside = core.objectiveTypes().inCategory(id);
            // A tab shows the icon of its first type, or paper when the category is empty.
            Material material = inside.isEmpty() ? Material.PAPER : inside.get(0).icon();
            set(slots[i], ItemBuilder.of(material)
                    .name(mini("<white>" + categoryName(id)))
                    .lore(lore("editor.category-lore", "count", String.valueOf(inside.size())))
                    .glow(selected).hideAll().build(), event -> {
                pageSound();
                category = id;
                // Back to page 0, since the old page number may not exist in the new category.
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
        description.add(text("editor.type-filter", "filter",
                core.messages().plain(core.messages().render(viewer,
                        "objective.filter." + type.filter().name().toLowerCase(Locale.ROOT)))));
        if (type.requiresTarget()) {
            description.add(text("editor.type-needs-target"));
        }
        description.add(Component.empty());
        description.addAll(lore("editor.type-click"));

        set(slot, ItemBuilder.of(type.icon())
                .name(mini("<yellow>" + typeName(type)))
                .lore(description).hideAll().build(), event -> add(type));
    }

    private Menu list() {
        // A fresh objective list is used when the picker has no parent, so returning never lands
        // on nothing.
        return parent() != null ? parent() : new ObjectiveListMenu(core, viewer);
    }

    private String typeName(ObjectiveType type) {
        String key = "objective.type." + type.id();
        // Without a message for the type, the id is shown with spaces, e.g. "break_block" becomes
        // "break block".
        return core.messages().has(key) ? core.messages().plain(core.messages().render(viewer, key))
                : type.id().replace('_', ' ');
    }

    private void add(ObjectiveType type) {
        Quest.Builder draft = core.editor().draft(viewer);
        if (draft == null) {
            close();
            return;
        }
        click();
        core.input().askNumber(viewer, "editor.ask-amount", amount -> {
            // Receives the current objective count, which equals the index the objective takes
            // once appended, e.g. 0 for the first. The amount is clamped to at least 1, and an
            // empty list is passed as the last argument.
            Objective objective = Objective.of(core, type, draft.objectives.size(),
                    Math.max(1L, amount.longValue()), List.of());
            draft.objectives.add(objective);

            // Only a type with no filter and no required target is complete after the amount; all
            // others need the edit menu to fill in the rest.
            if (type.filter() == ObjectiveType.Filter.NONE && !type.requiresTarget()) {
                openLater(list());
            } else {
                // The edit menu's parent is the objective list rather than this picker, so going
                // back skips the type choice.
                openLater(new ObjectiveEditMenu(core, viewer, objective).parent(list()));
            }
        }, () -> openLater(list()), "type", typeName(type));
    }
}
