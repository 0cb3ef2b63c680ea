/*
 * Paged list of the viewer's active quests in the selected group. Group tabs run across the top
 * row, and the footer holds pagination, claim-all, an optional chains button and close. The
 * groups, current and quests fields are reloaded by refreshList in the constructor and at the
 * start of every build, so the lists follow the quest service after each refresh. Switching tabs
 * sets current, resets to page zero and reopens the menu one tick later. Clicking a quest opens
 * QuestMenu with this menu as parent.
 */
package net.lorletix.quests.gui;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.core.gui.ItemBuilder;
import net.lorletix.quests.core.gui.MenuLayout;
import net.lorletix.quests.core.gui.PaginatedMenu;
import net.lorletix.quests.core.gui.Slots;
import net.lorletix.quests.core.text.NumberUtil;
import net.lorletix.quests.core.text.TimeUtil;
import net.lorletix.quests.objective.Objective;
import net.lorletix.quests.quest.Quest;
import net.lorletix.quests.quest.QuestGroup;
import net.lorletix.quests.quest.QuestProgress;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Shows the player their quests, grouped in tabs with objectives, progress and rewards. */
public final class QuestsMenu extends PaginatedMenu {

    private final MenuLayout layout;
    private List<QuestGroup> groups;
    private QuestGroup current;
    private List<Quest> quests;

    public QuestsMenu(QuestsCore core, Player viewer, QuestGroup group) {
        super(core, viewer);
        this.layout = new MenuLayout(core.configs().menu("quests"), core.messages(), "quests", viewer);
        this.groups = core.quests().visibleGroups(viewer);
        // An explicit group wins. Otherwise the first visible group is used, or null when none is
        // visible.
        this.current = group != null ? group : (groups.isEmpty() ? null : groups.get(0));
        refreshList();
    }

    private void refreshList() {
        // Assignment runs first, so the groups and quests read below include anything it adds.
        core.quests().ensureAssigned(viewer);
        groups = core.quests().visibleGroups(viewer);
        // An existing selection is kept as is. Only a null selection falls back to the first
        // visible group.
        if (current == null && !groups.isEmpty()) {
            current = groups.get(0);
        }
        // With no group, an empty immutable list makes itemCount 0.
        quests = current == null ? List.of() : core.quests().active(viewer, current.id());
    }

    @Override
    protected Component title() {
        return layout.component("title", "lang:menu.quests.title",
                "group", current == null ? "-" : core.messages().plain(core.messages().parse(current.display())));
    }

    @Override
    protected int rows() {
        return layout.rows("rows", 6);
    }

    @Override
    protected int[] contentSlots() {
        // The default gives 21 content slots, seven in each of rows two to four.
        return layout.slots("content", Slots.parse("10-16,19-25,28-34"));
    }

    @Override
    protected int itemCount() {
        return quests.size();
    }

    @Override
    protected void build() {
        refreshList();
        ItemStack filler = layout.filler(Material.BLACK_STAINED_GLASS_PANE);
        // By default these are the left and right edge slots beside the content rows.
        for (int slot : layout.slots("filler-slots", Slots.parse("9,17,18,26,27,35"))) {
            set(slot, filler);
        }
        drawTabs();
        drawPage();
        drawEmpty(layout.slot("empty", 22));
        drawFooter();
    }

    private void drawTabs() {
        // Tabs fill the top row. Groups beyond the number of tab slots get no tab.
        int[] slots = layout.slots("tabs", Slots.row(0));
        for (int i = 0; i < groups.size() && i < slots.length; i++) {
            QuestGroup group = groups.get(i);
            // Groups are compared by id rather than by reference, since the list is reloaded on
            // each build.
            boolean selected = current != null && current.id().equals(group.id());
            List<Component> description = new ArrayList<>();
            for (String line : group.description()) {
                description.add(mini(line));
            }
            if (group.repeats() && core.quests().cycleEnd(group) > 0) {
                description.add(text("quest.group-reset", "time", TimeUtil.until(core.quests().cycleEnd(group))));
            }
            // Shows completed over active quests, for example 3 of 5. countCompleted walks the
            // same active list as the total.
            int done = countCompleted(group);
            description.add(text("quest.group-progress", "done", String.valueOf(done),
                    "total", String.valueOf(core.quests().active(viewer, group.id()).size())));
            if (!selected) {
                description.add(text("quest.group-click"));
            }
            set(slots[i], ItemBuilder.of(group.icon()).name(mini(group.display())).lore(description)
                    .glow(selected).hideAll().build(), event -> {
                pageSound();
                current = group;
                // Resets to the first page, since the new group may have fewer pages than the
                // current page number.
                page(0);
                // Reopened a tick later, so the title names the new tab (refresh() keeps the old title).
                core.scheduler().entityLater(viewer, this::reopen, 1L);
            });
        }
    }

    private int countCompleted(QuestGroup group) {
        int done = 0;
        for (Quest quest : core.quests().active(viewer, group.id())) {
            QuestProgress progress = core.quests().progressOf(viewer, quest);
            if (progress != null && progress.completed()) {
                done++;
            }
        }
        return done;
    }

    @Override
    protected void drawItem(int index, int slot) {
        Quest quest = quests.get(index);
        QuestProgress progress = core.quests().progressOf(viewer, quest);
        set(slot, icon(quest, progress), event -> {
            click();
            openLater(new QuestMenu(core, viewer, quest).parent(this));
        });
    }

    private ItemStack icon(Quest quest, QuestProgress progress) {
        // The state line checks claimed first, then done, so a claimed quest never shows as
        // claimable.
        boolean done = progress != null && progress.completed();
        boolean claimed = progress != null && progress.claimed();
        List<Component> description = new ArrayList<>();
        for (String line : quest.description()) {
            description.add(mini(line));
        }
        if (!quest.description().isEmpty()) {
            description.add(Component.empty());
        }
        for (Objective objective : quest.objectives()) {
            description.add(mini(core.notifications().line(viewer, quest, progress, objective)));
        }
        double ratio = progress == null ? 0 : progress.ratio(quest);
        description.add(Component.empty());
        description.add(text("quest.bar-line", "bar", core.notifications().bar(ratio),
                "percent", String.valueOf(NumberUtil.percent(ratio))));
        if (!quest.rewards().isEmpty()) {
            description.add(Component.empty());
            description.add(text("quest.rewards-header"));
            description.addAll(core.rewards().preview(viewer, quest.rewards()));
        }
        description.add(Component.empty());
        if (claimed) {
            description.add(text("quest.state-claimed"));
        } else if (done) {
            description.add(text("quest.state-claimable"));
        } else {
            description.add(text("quest.state-active"));
        }
        ItemStack base;
        if (quest.icon() != null) {
            base = quest.icon().build(core);
        } else {
            // Only the fallback icon turns gray when claimed. A configured icon is used unchanged.
            base = new ItemStack(claimed ? Material.GRAY_DYE : quest.fallbackIcon());
        }
        // Glows only while the reward is waiting to be claimed.
        return ItemBuilder.copy(base).name(mini(quest.display())).lore(description)
                .glow(done && !claimed).hideAll().build();
    }

    private void drawFooter() {
        drawPagination(layout.slot("previous", 45), layout.slot("next", 53), layout.material("page-material", Material.ARROW));

        // The claimable count sets the material, lore and glow. The click still calls claimAll
        // when the count is zero and then reports nothing to claim.
        int claimable = core.quests().claimableCount(viewer);
        set(layout.slot("claim-all.slot", 49), ItemBuilder.of(layout.material("claim-all.material",
                        claimable > 0 ? Material.CHEST : Material.BARRIER))
                .name(layout.component("claim-all.name", "lang:menu.quests.claim-all"))
                .lore(lore("quest.claim-all-lore", "count", String.valueOf(claimable)))
                .glow(claimable > 0).hideAll().build(), event -> {
            int claimed = core.quests().claimAll(viewer);
            if (claimed > 0) {
                bigSuccess();
                core.messages().send(viewer, "quest.claimed-many", "count", String.valueOf(claimed));
            } else {
                error();
                core.messages().send(viewer, "quest.nothing-to-claim");
            }
            // Refreshes in both branches, so counts and icons reflect whatever claimAll changed.
            refresh();
        });

        // The chains button is added only when at least one chain exists. Otherwise its slot keeps
        // whatever was drawn there.
        if (!core.quests().chains().isEmpty()) {
            set(layout.slot("chains.slot", 47), ItemBuilder.of(layout.material("chains.material", Material.IRON_CHAIN))
                    .name(layout.component("chains.name", "lang:menu.quests.chains"))
                    .lore(lore("quest.chains-lore")).hideAll().build(), event -> {
                click();
                openLater(new ChainsMenu(core, viewer).parent(this));
            });
        }

        set(layout.slot("close.slot", 51), ItemBuilder.of(layout.material("close.material", Material.BARRIER))
                .name(layout.component("close.name", "lang:menu.close")).hideAll().build(), event -> {
            click();
            close();
        });
    }
}
