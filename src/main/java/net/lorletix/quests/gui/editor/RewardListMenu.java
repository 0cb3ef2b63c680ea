/*
 * Lists the rewards of the viewer's quest draft across pages and lets the viewer add or remove
 * them. A right click on an entry removes it, while any other click opens RewardEditMenu for that
 * position. The hopper adds the held item as an ITEM reward, and the emerald opens
 * RewardTypePickerMenu. Both child menus get this menu as their parent so they can come back to
 * it. The draft is read again on each access, and an empty list stands in when there is none.
 */
package net.lorletix.quests.gui.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.core.gui.ItemBuilder;
import net.lorletix.quests.core.gui.MenuLayout;
import net.lorletix.quests.core.gui.PaginatedMenu;
import net.lorletix.quests.core.gui.Slots;
import net.lorletix.quests.core.util.ItemSpec;
import net.lorletix.quests.quest.Quest;
import net.lorletix.quests.reward.Reward;
import net.lorletix.quests.reward.RewardType;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class RewardListMenu extends PaginatedMenu {

    private final MenuLayout layout;

    public RewardListMenu(QuestsCore core, Player viewer) {
        super(core, viewer);
        this.layout = new MenuLayout(core.configs().menu("editor"), core.messages(), "rewards", viewer);
    }

    private List<Reward> rewards() {
        Quest.Builder draft = core.editor().draft(viewer);
        // Returns the draft's own list, so paging and clicks work on the live rewards; with no
        // draft the empty list keeps itemCount at zero.
        return draft == null ? List.of() : draft.rewards;
    }

    @Override
    protected Component title() {
        return layout.component("title", "lang:menu.rewards.title");
    }

    @Override
    protected int rows() {
        return layout.rows("rows", 5);
    }

    @Override
    protected int[] contentSlots() {
        return layout.slots("content", Slots.inner(rows()));
    }

    @Override
    protected int itemCount() {
        return rewards().size();
    }

    @Override
    protected void build() {
        // The draft can end while the menu is open or waiting to reopen, so the menu closes
        // instead of drawing.
        if (core.editor().draft(viewer) == null) {
            close();
            return;
        }
        frame(layout.material("frame", Material.PURPLE_STAINED_GLASS_PANE));
        drawPage();
        drawEmpty(layout.slot("empty", 22));
        drawPagination(layout.slot("previous", 36), layout.slot("next", 44),
                layout.material("page-material", Material.ARROW));

        set(layout.slot("add-held.slot", 39), ItemBuilder.of(Material.HOPPER)
                        .name(layout.component("add-held.name", "lang:menu.rewards.add-held"))
                        .lore(lore("editor.add-held-lore")).hideAll().build(),
                event -> addHeld());
        set(layout.slot("add.slot", 41), ItemBuilder.of(Material.EMERALD)
                        .name(layout.component("add.name", "lang:menu.rewards.add"))
                        .lore(lore("editor.add-reward-lore")).hideAll().build(),
                event -> {
                    click();
                    openLater(new RewardTypePickerMenu(core, viewer).parent(this));
                });
        set(layout.slot("back.slot", 37), ItemBuilder.of(Material.ARROW)
                .name(layout.component("back.name", "lang:menu.back")).hideAll().build(),
                event -> {
                    click();
                    back();
                });
    }

    @Override
    protected void drawItem(int index, int slot) {
        Reward reward = rewards().get(index);
        List<Component> description = new ArrayList<>();
        description.add(text("editor.reward-type", "type", reward.type().name()));
        description.add(mini("<gray>" + core.rewards().describe(viewer, reward)));
        description.add(Component.empty());
        description.addAll(lore("editor.reward-actions"));
        set(slot, ItemBuilder.of(reward.icon())
                .name(mini("<white>" + core.rewards().describe(viewer, reward)))
                .lore(description).hideAll().build(), event -> {
            Quest.Builder draft = core.editor().draft(viewer);
            if (draft == null) {
                return;
            }
            if (event.isRightClick()) {
                // Removes by object rather than by index, so the entry drawn is the one taken out
                // even if positions shifted; with equal rewards the first equal one goes.
                draft.rewards.remove(reward);
                success();
                refresh();
                return;
            }
            click();
            // The edit menu holds only the index known at draw time; if the list changes before it
            // opens, that index may point at another reward or past the end, where it closes.
            openLater(new RewardEditMenu(core, viewer, index).parent(this));
        });
    }

    private void addHeld() {
        Quest.Builder draft = core.editor().draft(viewer);
        if (draft == null) {
            return;
        }
        ItemStack held = viewer.getInventory().getItemInMainHand();
        // An empty main hand gives an error sound and message and adds nothing.
        if (held.getType().isAir()) {
            error();
            core.messages().send(viewer, "editor.empty-hand");
            return;
        }
        ItemSpec spec = ItemSpec.of(held);
        // The reward count is the held stack's amount, e.g. 32 for a stack of 32; the text is
        // null, and the item comes from a spec built from the held stack.
        draft.rewards.add(Reward.of(RewardType.ITEM, held.getAmount(), null, spec));
        success();
        // The feedback names the material in lower case with spaces, e.g. DIAMOND_SWORD becomes
        // "diamond sword".
        core.messages().send(viewer, "editor.reward-added", "reward",
                held.getType().name().toLowerCase(Locale.ROOT).replace('_', ' '));
        refresh();
    }
}
