/*
 * Lists every loaded quest as a paginated menu, with buttons to start a new quest and to close.
 * The quest list is copied from core.quests() when the menu is made and again on each build, so
 * drawItem indexes a list that stays fixed during one draw. Left-clicking a quest stores a copy of
 * it as the viewer's draft through core.editor().edit and opens QuestEditMenu with this menu as
 * its parent; right-clicking asks for confirmation and deletes the quest from its group file. The
 * new button asks for an id in chat, rejects unusable or taken ids by reopening this menu, and
 * creates a draft in the configured editor group.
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
import net.lorletix.quests.core.util.Ids;
import net.lorletix.quests.quest.Quest;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Lists every quest in the server so authors can open or delete them.
 * Creating a quest starts with choosing an id and lands the author in the
 * {@link QuestEditMenu}; editing works on a draft copy of the quest.
 */
public final class EditorMenu extends PaginatedMenu {

    private final MenuLayout layout;
    /**
     * A copy, so changes to the loaded quests do not shift indexes while a page is drawn.
     */
    private List<Quest> quests;

    public EditorMenu(QuestsCore core, Player viewer) {
        super(core, viewer);
        layout = new MenuLayout(core.configs().menu("editor"), core.messages(), "editor", viewer);
        quests = new ArrayList<>(core.quests().allQuests());
    }

    @Override protected Component title() { return layout.component("title", "lang:menu.editor.title"); }
    @Override protected int rows() { return layout.rows("rows", 6); }
    @Override protected int[] contentSlots() { return layout.slots("content", Slots.parse("0-44")); }
    @Override protected int itemCount() { return quests.size(); }

    @Override
    protected void build() {
        quests = new ArrayList<>(core.quests().allQuests());
        drawPage();
        drawEmpty(layout.slot("empty", 22));
        drawPagination(layout.slot("previous", 45), layout.slot("next", 53), layout.material("page-material", Material.ARROW));

        // A negative maximum leaves out the limit line; for example a maximum of 10 with 3 loaded
        // quests passes used 3 and max 10.
        int max = core.licenses().limits().maxQuests();
        List<Component> newLore = new ArrayList<>(lore("editor.new-lore"));
        if (max >= 0) newLore.add(text("editor.limit", "used", String.valueOf(core.quests().questCount()), "max", String.valueOf(max)));
        set(layout.slot("new.slot", 49), ItemBuilder.of(layout.material("new.material", Material.EMERALD))
                .name(layout.component("new.name", "lang:menu.editor.new")).lore(newLore).hideAll().build(), e -> askNewId());
        set(layout.slot("close.slot", 51), ItemBuilder.of(layout.material("close.material", Material.BARRIER))
                .name(layout.component("close.name", "lang:menu.close")).hideAll().build(),
                e -> { click(); close(); });
    }

    @Override
    protected void drawItem(int index, int slot) {
        Quest quest = quests.get(index);
        List<Component> description = new ArrayList<>();
        description.add(text("editor.quest-id", "id", quest.id()));
        description.add(text("editor.quest-group", "group", quest.groupId()));
        description.add(text("editor.quest-objectives", "count", String.valueOf(quest.objectives().size())));
        description.add(text("editor.quest-rewards", "count", String.valueOf(quest.rewards().size())));
        description.add(Component.empty());
        description.addAll(lore("editor.quest-actions"));
        set(slot, ItemBuilder.copy(quest.icon() != null ? quest.icon().build(core)
                        : new ItemStack(quest.fallbackIcon()))
                        .name(mini(quest.display())).lore(description).hideAll().build(),
                e -> {
                    // Right-click goes to deletion and returns before the click sound and the
                    // edit.
                    if (e.isRightClick()) { askDelete(quest); return; }
                    click();
                    // Replaces any draft the viewer already had with a copy of this quest and
                    // records the file it came from.
                    core.editor().edit(viewer, quest);
                    openLater(new QuestEditMenu(core, viewer).parent(this));
                });
    }

    private void askNewId() {
        click();
        core.input().ask(viewer, "editor.ask-id", answer -> {
            // Ids.file returns null when the answer cannot be used as an id; the author is told
            // and this menu reopens.
            String id = Ids.file(answer);
            if (id == null) { core.messages().send(viewer, "editor.bad-id", "id", answer); openLater(this); return; }
            // Checks loaded quests only, so another author's unsaved draft with the same id is not
            // counted.
            if (core.editor().exists(id)) { core.messages().send(viewer, "editor.id-taken", "id", id); openLater(this); return; }
            // Replaces any draft of the viewer and files it under the editor folder group; nothing
            // is written until the draft is saved.
            core.editor().create(viewer, id, core.settings().editorFolder());
            core.messages().send(viewer, "editor.created", "id", id);
            openLater(new QuestEditMenu(core, viewer).parent(this));
        }, () -> openLater(this));
    }

    private void askDelete(Quest quest) {
        // Computed before closing so the same plain-text title is used in every outcome message.
        String title = core.messages().plain(core.messages().parse(quest.display()));
        // The menu is closed for the prompt, and none of the outcomes reopens it.
        close();
        core.prompts().ask(viewer, "editor.delete-confirm", () -> {
            // False when the quest's group is not loaded, its file is missing, or the write fails.
            if (core.editor().delete(quest)) {
                core.messages().send(viewer, "editor.deleted", "quest", title);
            } else {
                core.messages().send(viewer, "editor.delete-failed", "quest", title);
            }
        }, () -> core.messages().send(viewer, "editor.delete-cancelled"),
                "quest", title, "id", quest.id());
    }
}
