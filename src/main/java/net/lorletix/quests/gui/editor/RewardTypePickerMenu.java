/*
 * Offers every reward type except CHOICE and RANDOM as a paged list and appends a new reward of
 * the clicked type to the viewer's quest draft. Depending on the type, add asks for an item, a
 * text, a name with an optional amount or a number, or adds a firework at once. Every path ends in
 * done, which returns to the parent menu or a fresh RewardListMenu. The new reward goes into the
 * draft read when the type was clicked.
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
import net.lorletix.quests.core.text.NumberUtil;
import net.lorletix.quests.core.util.ItemSpec;
import net.lorletix.quests.quest.Quest;
import net.lorletix.quests.reward.Reward;
import net.lorletix.quests.reward.RewardType;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public final class RewardTypePickerMenu extends PaginatedMenu {

    private final MenuLayout layout;
    /**
     * Filled once in the constructor in enum declaration order, so paging indexes stay stable for
     * the life of the menu.
     */
    private final List<RewardType> types = new ArrayList<>();

    public RewardTypePickerMenu(QuestsCore core, Player viewer) {
        super(core, viewer);
        this.layout = new MenuLayout(core.configs().menu("editor"), core.messages(), "reward-types", viewer);
        for (RewardType type : RewardType.values()) {
            if (type == RewardType.CHOICE || type == RewardType.RANDOM) {
                continue;
            }
            types.add(type);
        }
    }

    @Override
    protected Component title() {
        return layout.component("title", "lang:menu.reward-types.title");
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
        return types.size();
    }

    @Override
    protected void build() {
        frame(layout.material("frame", Material.PURPLE_STAINED_GLASS_PANE));
        drawPage();
        drawPagination(layout.slot("previous", 36), layout.slot("next", 44),
                layout.material("page-material", Material.ARROW));
        set(layout.slot("back.slot", 40), ItemBuilder.of(Material.ARROW)
                .name(layout.component("back.name", "lang:menu.back")).hideAll().build(), event -> {
            click();
            back();
        });
    }

    @Override
    protected void drawItem(int index, int slot) {
        RewardType type = types.get(index);
        // Lower-cased for message keys, e.g. CRATE_KEY looks up "reward.type.crate_key" and
        // "reward.type.crate_key-lore".
        String id = type.name().toLowerCase(Locale.ROOT);
        set(slot, ItemBuilder.of(type.icon())
                .name(text("reward.type." + id))
                .lore(lore("reward.type." + id + "-lore")).hideAll().build(),
                event -> add(type));
    }

    private void add(RewardType type) {
        Quest.Builder draft = core.editor().draft(viewer);
        // Without a draft there is nothing to add to, so the picker closes instead of prompting.
        if (draft == null) {
            close();
            return;
        }
        click();
        switch (type) {
            case ITEM -> core.input().ask(viewer, "editor.ask-reward-item", answer -> {
                // Unlike the edit menu there is no held-item shortcut here; a bad answer sends a
                // message, and done still returns to the list.
                ItemSpec spec = ItemSpec.parse(core, answer, "reward editor");
                if (spec == null) {
                    core.messages().send(viewer, "editor.bad-material", "value", answer);
                } else {
                    draft.rewards.add(Reward.of(RewardType.ITEM, spec.amount(), null, spec));
                }
                done();
            }, this::done);
            // Text types are added with amount 1 and the answer as their value. A command or
            // script answer becomes its first line instead, since granting runs only the lines.
            case COMMAND, SCRIPT, MESSAGE, BROADCAST, TITLE, SOUND, EFFECT, PERMISSION ->
                    core.input().ask(viewer, "editor.ask-reward-text", answer -> {
                        // For example, the answer "say hi" on COMMAND is parsed as "COMMAND: say
                        // hi".
                        draft.rewards.add(type == RewardType.COMMAND || type == RewardType.SCRIPT
                                ? Reward.parse(core, type.name() + ": " + answer, "reward editor")
                                : Reward.of(type, 1.0, answer, null));
                        done();
                    }, this::done, "type", type.name());
            case TOKEN, CRATE_KEY, BUNDLE -> core.input().ask(viewer, "editor.ask-reward-named", answer -> {
                // The first word becomes the name and the second, when parseAmount returns a
                // value, the amount. For example, "vote 5" gives name vote and amount 5, while
                // "vote" alone gives amount 1; any further words are ignored.
                String[] parts = answer.trim().split("\\s+");
                long amount = 1;
                if (parts.length > 1) {
                    Long parsed = NumberUtil.parseAmount(parts[1], null);
                    if (parsed != null) {
                        amount = parsed;
                    }
                }
                draft.rewards.add(Reward.of(type, amount, parts[0], null));
                done();
            }, this::done, "type", type.name());
            case FIREWORK -> {
                // A firework needs no input, so it is added with amount 1 and done runs at once.
                draft.rewards.add(Reward.of(type, 1.0, null, null));
                done();
            }
            // Every type not handled above asks only for a number, clamped so that 0 or a negative
            // answer becomes 1.
            default -> core.input().askNumber(viewer, "editor.ask-reward-amount", amount -> {
                draft.rewards.add(Reward.of(type, Math.max(1L, amount.longValue()), null, null));
                done();
            }, this::done, "type", type.name());
        }
    }

    private void done() {
        // Falls back to a fresh reward list when the picker was opened without a parent.
        Menu list = parent() != null ? parent() : new RewardListMenu(core, viewer);
        openLater(list);
    }
}
