/*
 * Builds a paged menu with one icon per quest chain, showing how many of the chain's steps the
 * viewer has completed and which step comes next. The constructor copies the chain map into an
 * insertion-ordered map and a parallel list of names, so an item index resolves to a chain name
 * and then to its ordered step list. Clicking an unfinished chain opens QuestMenu for its first
 * uncompleted step, with this menu as parent. A finished chain calls error() instead.
 */
package net.lorletix.quests.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.core.gui.ItemBuilder;
import net.lorletix.quests.core.gui.MenuLayout;
import net.lorletix.quests.core.gui.PaginatedMenu;
import net.lorletix.quests.core.gui.Slots;
import net.lorletix.quests.quest.Quest;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Overview of quest chains and how far the player got in each. */
public final class ChainsMenu extends PaginatedMenu {

    private final MenuLayout layout;
    private final List<String> chains = new ArrayList<>();
    /**
     * LinkedHashMap keeps the iteration order of chains(), so the chains list and the page order
     * stay the same on every draw.
     */
    private final Map<String, List<Quest>> steps = new LinkedHashMap<>();

    public ChainsMenu(QuestsCore core, Player viewer) {
        super(core, viewer);
        layout = new MenuLayout(core.configs().menu("chains"), core.messages(), "chains", viewer);
        steps.putAll(core.quests().chains());
        // Filled after steps so both hold the same keys. Keys come from a map, so each chain name
        // appears once.
        chains.addAll(steps.keySet());
    }

    @Override
    protected Component title() {
        return layout.component("title", "lang:menu.chains.title");
    }

    @Override
    protected int rows() {
        return layout.rows("rows", 5);
    }

    @Override
    protected int[] contentSlots() {
        // The default follows the configured row count, so changing "rows" alone also resizes the
        // content area.
        return layout.slots("content", Slots.inner(rows()));
    }

    @Override
    protected int itemCount() {
        return chains.size();
    }

    @Override
    protected void build() {
        frame(layout.material("frame", Material.GRAY_STAINED_GLASS_PANE));
        drawPage();
        drawEmpty(layout.slot("empty", 22));
        drawPagination(layout.slot("previous", 36), layout.slot("next", 44),
                layout.material("page-material", Material.ARROW));

        set(layout.slot("back.slot", 40), ItemBuilder.of(layout.material("back.material", Material.ARROW))
                .name(layout.component("back.name", "lang:menu.back")).hideAll().build(), event -> {
            click();
            back();
        });
    }

    @Override
    protected void drawItem(int index, int slot) {
        String chain = chains.get(index);
        List<Quest> quests = steps.get(chain);
        // Completed steps are counted wherever they sit in the chain. next is the first
        // uncompleted step in list order. For steps A done, B open, C done, the result is done=2
        // and next=B.
        int done = 0;
        Quest next = null;
        for (Quest quest : quests) {
            if (core.quests().hasCompleted(viewer.getUniqueId(), quest.id())) {
                done++;
            } else if (next == null) {
                next = quest;
            }
        }
        List<Component> description = new ArrayList<>();
        description.add(text("chain.progress", "done", String.valueOf(done), "total", String.valueOf(quests.size())));
        // Math.max(1, ...) avoids dividing by zero for an empty chain, which gets ratio 0 and,
        // since next stays null, shows as finished. Two of three steps gives a ratio of about
        // 0.667.
        description.add(text("chain.bar-line", "bar", core.notifications().bar((double) done / Math.max(1, quests.size()))));
        description.add(Component.empty());
        if (next == null) {
            description.add(text("chain.finished"));
        } else {
            description.add(text("chain.next", "quest", core.messages().plain(core.messages().parse(next.display()))));
            description.add(text("chain.click"));
        }
        // next is reassigned in the loop, so the lambda cannot capture it. It captures this
        // effectively final copy instead.
        Quest target = next;
        set(slot, ItemBuilder.of(next == null
                        ? layout.material("done-material", Material.LIME_DYE)
                        : layout.material("material", Material.IRON_CHAIN))
                .name(mini("<gold>" + chain)).lore(description).glow(next == null).hideAll().build(), event -> {
            // null means every step in the chain is completed, so there is nothing to open.
            if (target == null) {
                error();
                return;
            }
            click();
            openLater(new QuestMenu(core, viewer, target).parent(this));
        });
    }
}
