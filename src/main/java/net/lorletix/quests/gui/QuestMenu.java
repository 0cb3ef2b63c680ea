/*
 * Renders the detail view of one quest for the viewer: a header with description and status, a row
 * of objectives, a row of rewards, and action buttons chosen from the progress state. build reads
 * the progress once and passes it to the draw helpers. Claim and start act at once and call
 * refresh on success. Deliver and abandon close the menu and ask the player to confirm through a
 * prompt, reporting the outcome in chat. Slots and materials come from the "quest" layout, with
 * defaults in the code.
 */
package net.lorletix.quests.gui;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.condition.Condition;
import net.lorletix.quests.core.gui.ItemBuilder;
import net.lorletix.quests.core.gui.Menu;
import net.lorletix.quests.core.gui.MenuLayout;
import net.lorletix.quests.core.gui.Slots;
import net.lorletix.quests.core.text.NumberUtil;
import net.lorletix.quests.core.text.TimeUtil;
import net.lorletix.quests.objective.Objective;
import net.lorletix.quests.quest.Quest;
import net.lorletix.quests.quest.QuestGroup;
import net.lorletix.quests.quest.QuestProgress;
import net.lorletix.quests.quest.QuestService;
import net.lorletix.quests.reward.Reward;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Details for a single quest: objectives, progress and rewards. */
public final class QuestMenu extends Menu {

    private final MenuLayout layout;
    private final Quest quest;

    /**
     * quest must be non-null, because title and every draw step dereference it.
     */
    public QuestMenu(QuestsCore core, Player viewer, Quest quest) {
        super(core, viewer);
        this.layout = new MenuLayout(core.configs().menu("quest"), core.messages(), "quest", viewer);
        this.quest = quest;
    }

    @Override
    protected Component title() {
        return layout.component("title", "lang:menu.quest.title",
                "quest", core.messages().plain(core.messages().parse(quest.display())));
    }

    @Override
    protected int rows() {
        return layout.rows("rows", 5);
    }

    @Override
    protected void build() {
        frame(layout.material("frame", Material.GRAY_STAINED_GLASS_PANE));
        // progress may be null when the viewer has no record for this quest. Every helper then
        // treats it as zero progress, not active, not completed and not claimed.
        QuestProgress progress = core.quests().progressOf(viewer, quest);

        drawHeader(progress);
        drawObjectives(progress);
        drawRewards();
        drawButtons(progress);
    }

    private void drawHeader(QuestProgress progress) {
        double ratio = progress == null ? 0 : progress.ratio(quest);
        List<Component> description = new ArrayList<>();
        for (String line : quest.description()) {
            description.add(mini(line));
        }
        if (!quest.description().isEmpty()) {
            description.add(Component.empty());
        }
        description.add(text("quest.bar-line", "bar", core.notifications().bar(ratio),
                "percent", String.valueOf(NumberUtil.percent(ratio))));
        QuestGroup group = core.quests().group(quest.groupId());
        // The reset line appears only for a repeating group whose cycle end is positive. A null
        // group skips it.
        if (group != null && group.repeats() && core.quests().cycleEnd(group) > 0) {
            description.add(text("quest.group-reset", "time", TimeUtil.until(core.quests().cycleEnd(group))));
        }
        if (quest.timeLimitMillis() > 0 && progress != null && progress.active()) {
            // Remaining time is the limit minus the time elapsed since assignment. A 600000 ms
            // limit assigned 240000 ms ago leaves 360000. An overrun gives a negative value, which
            // is clamped to zero below.
            long left = quest.timeLimitMillis() - (System.currentTimeMillis() - progress.assignedAt());
            description.add(text("quest.time-left", "time", TimeUtil.compact(Duration.ofMillis(Math.max(0, left)))));
        }
        // The completion count is shown only when a positive maximum exists. A repeatable quest
        // with no cap shows nothing here.
        if (quest.repeatable() && quest.maxCompletions() > 0 && progress != null) {
            description.add(text("quest.repeatable", "done", String.valueOf(progress.completions()),
                    "max", String.valueOf(quest.maxCompletions())));
        }
        // Only the first unmet condition is shown, rendered from its own message key and
        // placeholders.
        Condition unmet = core.quests().firstUnmet(viewer, quest);
        if (unmet != null) {
            description.add(Component.empty());
            description.add(core.messages().render(viewer, unmet.messageKey(), unmet.placeholders()));
        }
        set(layout.slot("header", 4), ItemBuilder.copy(quest.icon() != null
                ? quest.icon().build(core)
                : new ItemStack(quest.fallbackIcon())).name(mini(quest.display())).lore(description).hideAll().build());
    }

    private void drawObjectives(QuestProgress progress) {
        // By default up to seven objectives fit, one per slot from 10 to 16. Any objectives beyond
        // the slot count are not drawn.
        int[] slots = layout.slots("objectives", Slots.parse("10,11,12,13,14,15,16"));
        List<Objective> objectives = quest.objectives();
        for (int i = 0; i < objectives.size() && i < slots.length; i++) {
            Objective objective = objectives.get(i);
            long current = progress == null ? 0 : progress.counter(objective.index());
            // An objective counts as done once its counter reaches the goal. Goal 5 with counter 5
            // is done and switches to the done material with a glow.
            boolean done = current >= objective.goal();
            List<Component> description = new ArrayList<>();
            description.add(mini(core.notifications().line(viewer, quest, progress, objective)));
            if (objective.targetWorld() != null) {
                // The cast to long truncates toward zero, so a coordinate of -3.7 prints as -3.
                description.add(text("objective.at", "world", objective.targetWorld(),
                        "x", String.valueOf((long) objective.targetX()),
                        "y", String.valueOf((long) objective.targetY()),
                        "z", String.valueOf((long) objective.targetZ())));
            }
            set(slots[i], ItemBuilder.of(done
                            ? layout.material("objective-done", Material.LIME_DYE)
                            : objective.type().icon())
                    .name(mini("<white>" + core.notifications().describe(viewer, objective)))
                    .lore(description)
                    .glow(done)
                    .hideAll().build());
        }
    }

    private void drawRewards() {
        // Rewards use slots 19 to 25 by default and share the same truncation as objectives.
        int[] slots = layout.slots("rewards", Slots.parse("19,20,21,22,23,24,25"));
        List<Reward> rewards = quest.rewards();
        for (int i = 0; i < rewards.size() && i < slots.length; i++) {
            Reward reward = rewards.get(i);
            List<Component> description = new ArrayList<>();
            description.add(mini("<gray>" + core.rewards().describe(viewer, reward)));
            set(slots[i], ItemBuilder.of(reward.icon())
                    .name(reward.display() != null ? mini(reward.display()) : text("quest.reward-icon"))
                    .lore(description).hideAll().build());
        }
    }

    private void drawButtons(QuestProgress progress) {
        boolean active = progress != null && progress.active();
        boolean done = progress != null && progress.completed();
        boolean claimed = progress != null && progress.claimed();

        // Order matters. A completed, unclaimed quest gets claim even if it is still active.
        // Otherwise an inactive, unclaimed quest gets start, and an active one gets deliver and
        // abandon. A claimed, inactive quest gets no action button, only back.
        if (done && !claimed) {
            set(layout.slot("claim.slot", 31), ItemBuilder.of(layout.material("claim.material", Material.CHEST))
                    .name(layout.component("claim.name", "lang:menu.quest.claim"))
                    .lore(lore("quest.claim-lore")).glow(true).hideAll().build(),
                    event -> claim());
        } else if (!active && !claimed) {
            set(layout.slot("start.slot", 31), ItemBuilder.of(layout.material("start.material", Material.WRITABLE_BOOK))
                    .name(layout.component("start.name", "lang:menu.quest.start"))
                    .lore(lore("quest.start-lore")).hideAll().build(),
                    event -> start());
        } else if (active) {
            // Drawn before abandon. It adds a button only for quests that have a delivery.
            drawDeliver();
            set(layout.slot("abandon.slot", 31), ItemBuilder.of(layout.material("abandon.material", Material.BARRIER))
                    .name(layout.component("abandon.name", "lang:menu.quest.abandon"))
                    .lore(lore("quest.abandon-lore")).hideAll().build(),
                    event -> abandon());
        }

        set(layout.slot("back.slot", 36), ItemBuilder.of(layout.material("back.material", Material.ARROW))
                .name(layout.component("back.name", "lang:menu.back")).hideAll().build(), event -> {
            click();
            back();
        });
    }

    private void claim() {
        QuestService.ClaimResult result = core.quests().claim(viewer, quest.id());
        // OK redraws the menu. NO_SPACE and ALREADY have their own messages. Every other result
        // reports the quest as not done.
        switch (result) {
            case OK -> {
                bigSuccess();
                refresh();
            }
            case NO_SPACE -> { error(); core.messages().send(viewer, "quest.no-space"); }
            case ALREADY -> { error(); core.messages().send(viewer, "quest.already-claimed"); }
            default -> { error(); core.messages().send(viewer, "quest.not-done"); }
        }
    }

    private void start() {
        QuestService.StartResult result = core.quests().start(viewer, quest.id());
        // Any result other than OK is shown to the player with the reason text that the result
        // itself provides.
        if (result == QuestService.StartResult.OK) {
            success();
            refresh();
        } else {
            error();
            core.messages().send(viewer, "quest.start-failed",
                    "quest", core.messages().plain(core.messages().parse(quest.display())),
                    "reason", result.text(core.messages(), viewer));
        }
    }

    /** Shows the hand-in button with the amount that can be delivered right now. */
    private void drawDeliver() {
        if (!core.deliveries().hasDelivery(quest)) {
            return;
        }
        // Reads progress again, because this helper receives none from drawButtons.
        QuestProgress progress = core.quests().progressOf(viewer, quest);
        long ready = core.deliveries().deliverable(viewer, quest, progress);
        // With nothing deliverable, a gray placeholder is shown. It only calls click() and never
        // opens the prompt.
        if (ready <= 0) {
            set(layout.slot("deliver.slot", 29),
                    ItemBuilder.of(layout.material("deliver.empty-material", Material.GRAY_DYE))
                            .name(layout.component("deliver.empty-name", "lang:menu.quest.deliver-empty"))
                            .lore(lore("quest.deliver.empty-lore")).hideAll().build(),
                    event -> click());
            return;
        }
        set(layout.slot("deliver.slot", 29),
                ItemBuilder.of(layout.material("deliver.material", Material.CHEST_MINECART))
                        .name(layout.component("deliver.name", "lang:menu.quest.deliver"))
                        .lore(core.messages().renderLines(viewer, "quest.deliver.lore",
                                "amount", String.valueOf(ready)))
                        .glow(true).hideAll().build(), event -> deliver(ready));
    }

    /**
     * ready is the amount computed when the button was drawn and is used only in the prompt text.
     * The amount actually taken comes from deliver() when the player confirms.
     */
    private void deliver(long ready) {
        // The plain title is computed before closing, so both prompt callbacks reuse the same
        // string.
        String title = core.messages().plain(core.messages().parse(quest.display()));
        close();
        core.prompts().ask(viewer, "quest.deliver.confirm", () -> {
            long given = core.deliveries().deliver(viewer, quest);
            // Zero or less means nothing was handed in, so no partial or complete message is sent.
            if (given <= 0) {
                core.messages().send(viewer, "quest.deliver.nothing");
                return;
            }
            QuestProgress after = core.quests().progressOf(viewer, quest);
            // Progress is re-read after delivery so that missing reflects the new counters.
            long missing = missingToDeliver(after);
            core.messages().send(viewer, missing > 0 ? "quest.deliver.partial" : "quest.deliver.complete",
                    "quest", title, "amount", String.valueOf(given), "missing", String.valueOf(missing));
        }, () -> core.messages().send(viewer, "quest.deliver.cancelled"),
                "quest", title, "amount", String.valueOf(ready));
    }

    /** Items still needed across all {@code item_deliver} objectives of the quest. */
    private long missingToDeliver(QuestProgress progress) {
        // With no progress, missing is 0, and the caller reports completion.
        if (progress == null) {
            return 0;
        }
        long missing = 0;
        for (Objective objective : quest.objectives()) {
            if (!"item_deliver".equals(objective.type().id())) {
                continue;
            }
            // Each item_deliver objective adds its shortfall, clamped at zero so an over-filled
            // objective cannot offset another. Goals 64 and 32 with counters 64 and 10 give 0 + 22
            // = 22, which triggers the partial message.
            missing += Math.max(0, objective.goal() - progress.counter(objective.index()));
        }
        return missing;
    }

    private void abandon() {
        String title = core.messages().plain(core.messages().parse(quest.display()));
        close();
        core.prompts().ask(viewer, "quest.abandon-confirm", () -> {
            // The confirmation message is sent only when abandon returns true. A false result
            // sends nothing.
            if (core.quests().abandon(viewer, quest.id())) {
                core.messages().send(viewer, "quest.abandoned", "quest", title);
            }
        }, () -> core.messages().send(viewer, "quest.abandon-cancelled"), "quest", title);
    }
}
