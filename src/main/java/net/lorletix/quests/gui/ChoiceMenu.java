/*
 * Shows each child of a reward as a clickable option and passes the one picked to the choice
 * service, together with the parent reward and the given source string. The options are copied
 * once in the constructor, so the row count, slot layout and click handlers all use the same
 * snapshot.
 */
package net.lorletix.quests.gui;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.core.gui.ItemBuilder;
import net.lorletix.quests.core.gui.Menu;
import net.lorletix.quests.core.gui.Slots;
import net.lorletix.quests.reward.Reward;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Lets the player pick one of a reward's options. */
public final class ChoiceMenu extends Menu {

    private final Reward parent;
    private final String source;
    private final List<Reward> options;

    public ChoiceMenu(QuestsCore core, Player viewer, Reward parent, String source) {
        super(core, viewer);
        this.parent = parent;
        this.source = source;
        this.options = new ArrayList<>(parent.children());
    }

    @Override
    protected Component title() {
        // Falls back to a fixed message key when the parent reward has no display text.
        return parent.display() != null ? mini(parent.display()) : text("reward.choice-title");
    }

    @Override
    protected int rows() {
        // Up to seven options fit one centered row of a three-row menu. Eight or more switch to
        // five rows.
        return options.size() > 7 ? 5 : 3;
    }

    @Override
    protected void build() {
        frame(Material.GRAY_STAINED_GLASS_PANE);
        int[] slots = options.size() > 7 ? Slots.inner(rows()) : Slots.centered(1, options.size());
        // Checking slots.length skips any options that do not fit in the available slots.
        for (int i = 0; i < options.size() && i < slots.length; i++) {
            Reward option = options.get(i);
            List<Component> description = new ArrayList<>();
            // The description is computed for this viewer. It is also reused as the name when the
            // option has no display text.
            description.add(mini("<gray>" + core.rewards().describe(viewer, option)));
            description.add(Component.empty());
            description.addAll(lore("reward.choice-lore"));
            set(slots[i], ItemBuilder.of(option.icon())
                    .name(option.display() != null ? mini(option.display()) : mini("<yellow>" + core.rewards().describe(viewer, option)))
                    .lore(description).hideAll().build(), event -> {
                success();
                close();
                core.choices().choose(viewer, parent, option, source);
            });
        }
    }
}
