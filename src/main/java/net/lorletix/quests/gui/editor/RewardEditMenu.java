/*
 * Edits one reward of the viewer's quest draft, picked by its position in the draft's reward list.
 * The menu shows a preview and a set of field buttons that depend on the reward type. Each button
 * either collects an answer through the input service or toggles a flag. It then rebuilds the
 * reward through rebuilt, writes it back at the same position with replace and reopens the menu.
 * Every access reads the draft again through current, so a missing draft or a list that shrank
 * below the index closes the menu on build and makes the buttons do nothing.
 */
package net.lorletix.quests.gui.editor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.core.gui.ItemBuilder;
import net.lorletix.quests.core.gui.Menu;
import net.lorletix.quests.core.gui.MenuLayout;
import net.lorletix.quests.core.text.NumberUtil;
import net.lorletix.quests.core.text.TimeUtil;
import net.lorletix.quests.core.util.ItemSpec;
import net.lorletix.quests.quest.Quest;
import net.lorletix.quests.reward.Reward;
import net.lorletix.quests.reward.RewardType;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class RewardEditMenu extends Menu {

    private final MenuLayout layout;
    /**
     * Position in the draft's reward list, fixed at construction; it does not follow later changes
     * to the list, which is why current and replace both check it against the size on every call.
     */
    private final int index;

    public RewardEditMenu(QuestsCore core, Player viewer, int index) {
        super(core, viewer);
        this.layout = new MenuLayout(core.configs().menu("editor"), core.messages(), "reward-edit", viewer);
        this.index = index;
    }

    private Reward current() {
        Quest.Builder draft = core.editor().draft(viewer);
        // Null when there is no draft or the index lies outside the list, e.g. index 3 with only 3
        // rewards; every caller treats null as nothing to edit.
        return draft == null || index < 0 || index >= draft.rewards.size() ? null : draft.rewards.get(index);
    }

    private void replace(Reward reward) {
        Quest.Builder draft = core.editor().draft(viewer);
        // Same bounds check as current, so a reward rebuilt after the list shrank is dropped
        // instead of throwing on set.
        if (draft == null || index < 0 || index >= draft.rewards.size()) {
            return;
        }
        draft.rewards.set(index, reward);
    }

    @Override
    protected Component title() {
        Reward reward = current();
        // The title uses "-" as its type placeholder when the reward is gone, since title can be
        // asked before build closes the menu.
        return layout.component("title", "lang:menu.reward-edit.title", "type", reward == null ? "-" : reward.type().name());
    }

    @Override
    protected int rows() {
        return layout.rows("rows", 3);
    }

    @Override
    protected void build() {
        Reward reward = current();
        if (reward == null) {
            // Covers a reward that was removed, or a draft that ended, while this menu waited to
            // be reopened.
            close();
            return;
        }
        frame(layout.material("frame", Material.PURPLE_STAINED_GLASS_PANE));

        set(layout.slot("preview.slot", 4), ItemBuilder.of(reward.icon())
                .name(mini("<white>" + core.rewards().describe(viewer, reward)))
                .lore(lore("editor.reward-preview-lore")).hideAll().build());

        // Slot 11 holds the main value: the item spec for ITEM, a locale-formatted amount for the
        // counted types, the first command line for COMMAND and SCRIPT, and the text value for
        // every other type.
        switch (reward.type()) {
            case ITEM -> field(11, Material.CHEST, "editor.rew.item",
                    reward.item() == null ? "-" : reward.item().amount() + "x " + reward.item().material().name(), this::askItem);
            case MONEY, TOKEN, PASS_XP, PASS_TIER, VANILLA_XP, CRATE_KEY -> field(11, Material.GOLD_INGOT, "editor.rew.amount",
                    NumberUtil.format(reward.amountLong(), core.messages().locale(viewer)), this::askAmount);
            case COMMAND, SCRIPT -> field(11, Material.PAPER, "editor.rew.value",
                    reward.lines().isEmpty() ? "-" : reward.lines().get(0), this::askValue);
            default -> field(11, Material.PAPER, "editor.rew.value",
                    reward.text() == null ? "-" : reward.text(), this::askValue);
        }

        // Slot 12 holds an extra field only for the types tested below: a name for TOKEN and
        // CRATE_KEY, a duration for PERMISSION and a line count for COMMAND and SCRIPT; no type
        // matches two tests, so the slot is never set twice.
        if (reward.type() == RewardType.TOKEN || reward.type() == RewardType.CRATE_KEY) {
            field(12, Material.NAME_TAG, "editor.rew.name", reward.text() == null ? "-" : reward.text(), this::askValue);
        }
        if (reward.type() == RewardType.PERMISSION) {
            // Shown in whole seconds with the remainder cut off, e.g. 90500 ms shows as 90s; zero
            // or less shows "-".
            field(12, Material.CLOCK, "editor.rew.duration",
                    reward.durationMillis() <= 0 ? "-" : (reward.durationMillis() / 1000) + "s", this::askDuration);
        }
        if (reward.type() == RewardType.COMMAND || reward.type() == RewardType.SCRIPT) {
            field(12, Material.COMMAND_BLOCK, "editor.rew.lines", String.valueOf(reward.lines().size()), this::askLine);
        }
        field(13, Material.ITEM_FRAME, "editor.rew.display", reward.display() == null ? "-" : reward.display(), this::askDisplay);
        field(14, reward.silent() ? Material.GRAY_DYE : Material.LIME_DYE, "editor.rew.silent",
                yesNo(reward.silent()), this::toggleSilent);

        set(layout.slot("back.slot", 22), ItemBuilder.of(Material.ARROW)
                .name(layout.component("back.name", "lang:menu.back")).hideAll().build(), event -> {
            click();
            back();
        });
    }

    /**
     * The lore starts with the "<key>-value" message filled with the value, followed by the
     * "<key>-lore" lines. The layout may move the button under the key's last segment, e.g.
     * "editor.rew.amount" reads "amount.slot" and falls back to the given slot.
     */
    private void field(int slot, Material material, String key, String value, Runnable onClick) {
        List<Component> description = new ArrayList<>();
        description.add(text(key + "-value", "value", value == null ? "-" : value));
        description.addAll(lore(key + "-lore"));
        set(layout.slot(slotOf(key), slot),
                ItemBuilder.of(material).name(text(key)).lore(description).hideAll().build(),
                event -> onClick.run());
    }

    private String yesNo(boolean value) {
        // Renders the localized yes or no word and flattens it to plain text so it can fill a
        // placeholder.
        return core.messages().plain(core.messages().render(viewer, value ? "common.yes-word" : "common.no-word"));
    }

    private void askAmount() {
        Reward reward = current();
        if (reward == null) {
            return;
        }
        click();
        // The reward captured at click time is the base for the edit. The answer is clamped to at
        // least 1, so 0 or a negative number becomes 1; the other callback only reopens the menu.
        core.input().askNumber(viewer, "editor.ask-reward-amount", amount -> {
            replace(rebuilt(reward, Math.max(1L, amount.longValue()), reward.text(), reward.item(), reward.lines(),
                    reward.durationMillis(), reward.display(), reward.silent()));
            reopenLater();
        }, this::reopenLater, "type", reward.type().name());
    }

    private void askValue() {
        Reward reward = current();
        if (reward == null) {
            return;
        }
        click();
        core.input().ask(viewer, "editor.ask-reward-text", answer -> {
            // A command or script answer becomes its first line instead, since granting runs only
            // the lines.
            boolean command = reward.type() == RewardType.COMMAND || reward.type() == RewardType.SCRIPT;
            // Copied, so adding or setting a line leaves the captured reward's own list as it was.
            List<String> lines = new ArrayList<>(reward.lines());
            if (command && lines.isEmpty()) {
                lines.add(answer);
            } else if (command) {
                lines.set(0, answer);
            }
            // Text is kept for command types and replaced by the answer for all others; the line
            // list is passed for every type, but rebuilt writes it only when it is non-empty.
            replace(rebuilt(reward, reward.amount(), command ? reward.text() : answer, reward.item(), lines,
                    reward.durationMillis(), reward.display(), reward.silent()));
            reopenLater();
        }, this::reopenLater, "type", reward.type().name());
    }

    private void askItem() {
        Reward reward = current();
        if (reward == null) {
            return;
        }
        click();
        core.input().ask(viewer, "editor.ask-reward-item", answer -> {
            ItemSpec spec;
            // "mano" or "hand", in any case, takes the main-hand item instead of parsing the
            // answer; an empty hand sends a message and leaves the reward unchanged.
            if (answer.equalsIgnoreCase("mano") || answer.equalsIgnoreCase("hand")) {
                ItemStack held = viewer.getInventory().getItemInMainHand();
                if (held.getType().isAir()) {
                    core.messages().send(viewer, "editor.empty-hand");
                    reopenLater();
                    return;
                }
                spec = ItemSpec.of(held);
            } else {
                spec = ItemSpec.parse(core, answer, "reward editor");
            }
            // A null spec means the answer was not accepted by ItemSpec.parse, so only an error
            // message is sent and the reward stays as it was.
            if (spec == null) {
                core.messages().send(viewer, "editor.bad-material", "value", answer);
            } else {
                // The reward amount is set from the spec's amount, so the counts of the reward and
                // the item stay in step.
                replace(rebuilt(reward, spec.amount(), reward.text(), spec, reward.lines(),
                        reward.durationMillis(), reward.display(), reward.silent()));
            }
            reopenLater();
        }, this::reopenLater);
    }

    private void askDuration() {
        Reward reward = current();
        if (reward == null) {
            return;
        }
        click();
        core.input().ask(viewer, "editor.ask-reward-duration", answer -> {
            long millis = 0;
            // "-" clears the duration: zero milliseconds makes rebuilt leave the key out.
            if (!answer.equalsIgnoreCase("-")) {
                Duration parsed = TimeUtil.parse(answer);
                if (parsed == null) {
                    core.messages().send(viewer, "editor.bad-duration", "value", answer);
                    reopenLater();
                    return;
                }
                // Kept in milliseconds here, but rebuilt writes whole seconds, so any sub-second
                // part is lost.
                millis = parsed.toMillis();
            }
            replace(rebuilt(reward, reward.amount(), reward.text(), reward.item(), reward.lines(),
                    millis, reward.display(), reward.silent()));
            reopenLater();
        }, this::reopenLater);
    }

    private void askLine() {
        Reward reward = current();
        if (reward == null) {
            return;
        }
        click();
        core.input().ask(viewer, "editor.ask-reward-line", answer -> {
            List<String> lines = new ArrayList<>(reward.lines());
            // "-" clears every line, and any other answer is appended at the end, so lines can
            // only be added one at a time or removed all together.
            if (answer.equalsIgnoreCase("-")) {
                lines.clear();
            } else {
                lines.add(answer);
            }
            replace(rebuilt(reward, reward.amount(), reward.text(), reward.item(), lines,
                    reward.durationMillis(), reward.display(), reward.silent()));
            reopenLater();
        }, this::reopenLater);
    }

    private void askDisplay() {
        Reward reward = current();
        if (reward == null) {
            return;
        }
        click();
        core.input().ask(viewer, "editor.ask-reward-display", answer -> {
            // "-" removes the display text; with null, rebuilt leaves the key out.
            String display = answer.equalsIgnoreCase("-") ? null : answer;
            replace(rebuilt(reward, reward.amount(), reward.text(), reward.item(), reward.lines(),
                    reward.durationMillis(), display, reward.silent()));
            reopenLater();
        }, this::reopenLater);
    }

    private void toggleSilent() {
        Reward reward = current();
        if (reward == null) {
            return;
        }
        click();
        replace(rebuilt(reward, reward.amount(), reward.text(), reward.item(), reward.lines(),
                reward.durationMillis(), reward.display(), !reward.silent()));
        // No prompt is involved here, so the menu is redrawn at once instead of reopened later.
        refresh();
    }

    /**
     * Rebuilds the reward from the original's own map and runs it through Reward.parse, so every
     * edit passes the same checks as parsed rewards and keeps the keys this menu does not show.
     * The edited keys are written only when set, and "silent" only when true.
     */
    @SuppressWarnings("unchecked")
    private Reward rebuilt(Reward original, double amount, String value, ItemSpec item, List<String> lines,
                           long duration, String display, boolean silent) {
        // Copied into a LinkedHashMap, so the key changes below do not touch the map returned by
        // the original, and the key order is kept.
        Map<String, Object> map = new LinkedHashMap<>((Map<String, Object>) original.toYaml());
        // All edited keys are cleared first, so a field passed as null, empty or zero is absent
        // afterwards instead of keeping its old value.
        map.keySet().removeAll(List.of("item", "amount", "value", "commands", "duration", "display", "silent"));
        if (item != null) {
            map.put("item", item.toYaml());
        }
        // Amount is written for every type, e.g. 1.0 for a text reward that never asks for one.
        map.put("amount", amount);
        if (value != null) {
            map.put("value", value);
        }
        if (lines != null && !lines.isEmpty()) {
            map.put("commands", lines);
        }
        if (duration > 0) {
            // Whole seconds with an "s" suffix, e.g. 90500 ms is written as "90s".
            map.put("duration", (duration / 1000) + "s");
        }
        if (display != null) {
            map.put("display", display);
        }
        if (silent) {
            map.put("silent", true);
        }
        Reward rebuilt = Reward.parse(core, map, "reward editor " + index);
        // When parsing rejects the map, the original comes back, so replace writes the unchanged
        // reward and the edit is dropped without a message.
        return rebuilt == null ? original : rebuilt;
    }

    private void reopenLater() {
        // Opening is deferred by two ticks through the viewer's entity scheduler rather than done
        // inside the input callback.
        core.scheduler().entityLater(viewer, this::open, 2L);
    }

    private static String slotOf(String messageKey) {
        // Keeps the part after the last dot, e.g. "editor.rew.silent" gives "silent.slot"; a key
        // with no dot is used whole.
        int dot = messageKey.lastIndexOf('.');
        return (dot < 0 ? messageKey : messageKey.substring(dot + 1)) + ".slot";
    }
}
