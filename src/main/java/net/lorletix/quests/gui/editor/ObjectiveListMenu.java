/*
 * Lists the objectives of the viewer's editor draft as a paginated menu, reading the draft afresh
 * on every call through objectives(), so changes made in child menus show up on refresh. Each
 * entry shows type, goal and target; a left click opens ObjectiveEditMenu, a right click removes
 * the objective and renumbers the rest through reindex. An emerald button opens TypePickerMenu for
 * adding. The static reindex has package visibility, so other editor menus can renumber a draft
 * the same way.
 */
package net.lorletix.quests.gui.editor;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.core.gui.ItemBuilder;
import net.lorletix.quests.core.gui.MenuLayout;
import net.lorletix.quests.core.gui.PaginatedMenu;
import net.lorletix.quests.core.gui.Slots;
import net.lorletix.quests.objective.Objective;
import net.lorletix.quests.quest.Quest;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Objective list of the edited quest: click to edit, right-click to remove,
 * and a dedicated add slot.
 */
public final class ObjectiveListMenu extends PaginatedMenu {

    private final MenuLayout layout;

    public ObjectiveListMenu(QuestsCore core, Player viewer) {
        super(core, viewer);
        this.layout = new MenuLayout(core.configs().menu("editor"), core.messages(), "objectives", viewer);
    }

    private List<Objective> objectives() {
        Quest.Builder draft = core.editor().draft(viewer);
        // With no draft this returns an empty list, so itemCount is 0 rather than failing; build
        // then closes the menu.
        return draft == null ? List.of() : draft.objectives;
    }

    @Override
    protected Component title() {
        return layout.component("title", "lang:menu.objectives.title");
    }

    @Override
    protected int rows() {
        return layout.rows("rows", 5);
    }

    @Override
    protected int[] contentSlots() {
        // The layout may override the content slots; by default they are the inner slots for the
        // current row count.
        return layout.slots("content", Slots.inner(rows()));
    }

    @Override
    protected int itemCount() {
        return objectives().size();
    }

    @Override
    protected void build() {
        // The draft can be gone by the time the menu redraws, so the menu closes instead of
        // drawing a stale list.
        if (core.editor().draft(viewer) == null) {
            close();
            return;
        }
        frame(layout.material("frame", Material.PURPLE_STAINED_GLASS_PANE));
        drawPage();
        drawEmpty(layout.slot("empty", 22));
        drawPagination(layout.slot("previous", 36), layout.slot("next", 44), layout.material("page-material", Material.ARROW));
        set(layout.slot("add.slot", 40), ItemBuilder.of(Material.EMERALD).name(layout.component("add.name", "lang:menu.objectives.add")).lore(lore("editor.add-objective-lore")).hideAll().build(),
            event -> {
                click();
                openLater(new TypePickerMenu(core, viewer).parent(this));
            });
        set(layout.slot("back.slot", 38), ItemBuilder.of(Material.ARROW).name(layout.component("back.name", "lang:menu.back")).hideAll().build(), event -> { click(); back(); });
    }

    @Override
    protected void drawItem(int index, int slot) {
        // The objective fetched here is the instance the click handlers capture, so removal and
        // editing act on that object even if the list changes later.
        Objective objective = objectives().get(index);
        List<Component> lore = new ArrayList<>();
        lore.add(text("editor.objective-type", "type", objective.type().id()));
        lore.add(text("editor.objective-amount", "amount", String.valueOf(objective.goal())));
        // An empty target text is shown as "-" so the lore line is never blank.
        lore.add(text("editor.objective-target", "target", objective.targetText().isEmpty() ? "-" : objective.targetText()));
        lore.add(Component.empty());
        lore.addAll(lore("editor.objective-actions"));
        set(slot,
            ItemBuilder.of(objective.type().icon())
                .name(mini("<white>" + core.notifications().describe(viewer, objective)))
                .lore(lore).hideAll().build(),
            event -> {
                if (event.isRightClick()) {
                    Quest.Builder draft = core.editor().draft(viewer);
                    if (draft != null) {
                        // Removal is by object, not by position; reindex then renumbers the
                        // survivors. Example: removing index 1 from [0,1,2] leaves [0,2], and the
                        // second one is rebuilt as 1.
                        draft.objectives.remove(objective);
                        reindex(core, draft);
                    }
                    // The feedback sound and redraw happen even when no draft was found.
                    success();
                    refresh();
                } else {
                    click();
                    openLater(new ObjectiveEditMenu(core, viewer, objective).parent(this));
                }
            });
    }

    /** Removing an objective shifts the indexes: reindex them to keep them dense. */
    static void reindex(QuestsCore core, Quest.Builder draft) {
        List<Objective> fresh = new ArrayList<>(draft.objectives.size());
        for (int i = 0; i < draft.objectives.size(); i++) {
            fresh.add(withIndex(core, draft.objectives.get(i), i));
        }
        // Clearing and refilling keeps the same list instance, so any reference to
        // draft.objectives stays valid.
        draft.objectives.clear();
        draft.objectives.addAll(fresh);
    }

    private static Objective withIndex(QuestsCore core, Objective objective, int index) {
        // Objectives whose index already matches are kept as the same instance; only shifted ones
        // are rebuilt.
        if (objective.index() == index) {
            return objective;
        }
        // Rebuild with the updated index by round-tripping through a config section.
        YamlConfiguration holder = new YamlConfiguration();
        ConfigurationSection section = holder.createSection("objective", objective.toMap());
        Objective rebuilt = Objective.parse(core, section, index, "renumbering");
        // If parsing fails, the original objective is kept with its old index.
        return rebuilt == null ? objective : rebuilt;
    }
}
