/*
 * Shows one button per field of the viewer's editor draft and rebuilds every label from the draft
 * on each build. Most buttons prompt in chat through core.input(), write the answer into the draft
 * and reopen this menu, both on an answer and on a cancel. Mode and hidden toggle in place and
 * redraw; objectives and rewards open child menus with this menu as parent. Preview builds a Quest
 * from the draft without saving; save delegates to the editor service and reports each SaveResult;
 * cancel confirms before discarding. Every handler mutates the Quest.Builder captured during
 * build, so that object must stay the draft the editor service holds for the viewer.
 */
package net.lorletix.quests.gui.editor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.condition.Condition;
import net.lorletix.quests.condition.Conditions;
import net.lorletix.quests.core.gui.ItemBuilder;
import net.lorletix.quests.core.gui.Menu;
import net.lorletix.quests.core.gui.MenuLayout;
import net.lorletix.quests.core.text.TimeUtil;
import net.lorletix.quests.core.util.Ids;
import net.lorletix.quests.core.util.ItemSpec;
import net.lorletix.quests.gui.QuestMenu;
import net.lorletix.quests.quest.Quest;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * In-game editor hub: each field of the draft quest is edited here through
 * chat prompts. Preview opens the quest menu with the working draft; Save
 * hands the draft to the editor service.
 */
public final class QuestEditMenu extends Menu {

    private final MenuLayout layout;

    public QuestEditMenu(QuestsCore core, Player viewer) {
        super(core, viewer);
        this.layout = new MenuLayout(core.configs().menu("editor"), core.messages(), "quest-edit", viewer);
    }

    @Override
    protected Component title() {
        Quest.Builder draft = core.editor().draft(viewer);
        // The title falls back to "-" for the id when the viewer has no draft.
        return layout.component("title", "lang:menu.quest-edit.title", "id", draft == null ? "-" : draft.id);
    }

    @Override
    protected int rows() {
        return layout.rows("rows", 5);
    }

    @Override
    protected void build() {
        Quest.Builder draft = core.editor().draft(viewer);
        // Without a draft there is nothing to edit, so the menu closes before drawing anything.
        if (draft == null) {
            close();
            return;
        }
        frame(layout.material("frame", Material.PURPLE_STAINED_GLASS_PANE));

        // The stored display string is parsed and flattened to plain text, so the label shows its
        // words without formatting.
        button(10, Material.NAME_TAG, "editor.field.display",
            core.messages().plain(core.messages().parse(draft.display)), event -> askDisplay(draft));
        button(11, Material.WRITABLE_BOOK, "editor.field.description",
            String.valueOf(draft.description.size()), event -> askDescription(draft));
        // A custom ItemSpec icon is shown with its own material and a "custom" label; otherwise
        // the fallback material and its enum name are used.
        button(12, draft.icon != null ? draft.icon.material() : draft.fallbackIcon, "editor.field.icon",
            draft.icon != null ? core.messages().plain(viewer, "editor.icon-custom") : draft.fallbackIcon.name(),
            event -> askIcon(draft));
        button(13, Material.BOOKSHELF, "editor.field.group", draft.groupId, event -> askGroup(draft));
        button(14, Material.TARGET, "editor.field.objectives", String.valueOf(draft.objectives.size()),
            event -> { click(); openLater(new ObjectiveListMenu(core, viewer).parent(this)); });
        button(15, Material.CHEST, "editor.field.rewards", String.valueOf(draft.rewards.size()),
            event -> { click(); openLater(new RewardListMenu(core, viewer).parent(this)); });
        button(16, Material.REDSTONE_TORCH, "editor.field.conditions", String.valueOf(draft.conditions.size()),
            event -> askCondition(draft));
        button(19, Material.COMPARATOR, "editor.field.mode", mode(draft),
            event -> { click(); draft.requireAll = !draft.requireAll; refresh(); });
        button(20, Material.CLOCK, "editor.field.time-limit",
            draft.timeLimitMillis <= 0L ? "-" : (draft.timeLimitMillis / 1000L) + "s", event -> askTimeLimit(draft));
        button(21, Material.REPEATER, "editor.field.repeat",
            draft.maxCompletions <= 0 ? "-" : String.valueOf(draft.maxCompletions), event -> askRepeat(draft));
        button(22, Material.IRON_CHAIN, "editor.field.chain",
            draft.chain == null ? "-" : draft.chain + " #" + draft.chainStep, event -> askChain(draft));
        button(23, Material.TRIPWIRE_HOOK, "editor.field.requires", String.valueOf(draft.requires.size()),
            event -> askRequires(draft));
        button(24, Material.VILLAGER_SPAWN_EGG, "editor.field.npc", draft.npc == null ? "-" : draft.npc,
            event -> askNpc(draft));
        button(25, draft.hidden ? Material.GRAY_DYE : Material.LIME_DYE, "editor.field.hidden",
            yesNo(draft.hidden), event -> { click(); draft.hidden = !draft.hidden; refresh(); });

        set(layout.slot("preview.slot", 30), ItemBuilder.of(Material.ENDER_EYE).name(layout.component("preview.name", "lang:menu.quest-edit.preview")).lore(lore("editor.preview-lore")).hideAll().build(),
            event -> preview(draft));
        set(layout.slot("save.slot", 32), ItemBuilder.of(Material.LIME_CONCRETE).name(layout.component("save.name", "lang:menu.quest-edit.save")).lore(lore("editor.save-lore")).hideAll().build(),
            event -> save());
        set(layout.slot("cancel.slot", 40), ItemBuilder.of(Material.RED_CONCRETE).name(layout.component("cancel.name", "lang:menu.quest-edit.cancel")).lore(lore("editor.cancel-lore")).hideAll().build(),
            event -> cancel());
    }

    private void button(int slot, Material material, String key, String value, Consumer<InventoryClickEvent> onClick) {
        List<Component> lore = new ArrayList<>();
        // Each button gets a "<key>-value" line with the current value ("-" for null), followed by
        // the "<key>-lore" lines.
        lore.add(text(key + "-value", "value", value == null ? "-" : value));
        lore.addAll(lore(key + "-lore"));
        set(layout.slot(slotOf(key), slot), ItemBuilder.of(material).name(text(key)).lore(lore).hideAll().build(), onClick);
    }

    private String mode(Quest.Builder draft) {
        return core.messages().plain(core.messages().render(viewer, draft.requireAll ? "editor.mode-all" : "editor.mode-any"));
    }

    private String yesNo(boolean value) {
        return core.messages().plain(core.messages().render(viewer, value ? "common.yes-word" : "common.no-word"));
    }

    private void askDisplay(Quest.Builder draft) {
        click();
        core.input().ask(viewer, "editor.ask-display",
            answer -> { draft.display = answer; openLater(this); },
            () -> openLater(this));
    }

    private void askDescription(Quest.Builder draft) {
        click();
        core.input().ask(viewer, "editor.ask-description",
            answer -> {
                // "-" clears the whole description; any other answer appends one line, so a
                // multi-line description takes one prompt per line.
                if (answer.equalsIgnoreCase("-")) {
                    draft.description.clear();
                } else {
                    draft.description.add(answer);
                }
                openLater(this);
            },
            () -> openLater(this));
    }

    private void askIcon(Quest.Builder draft) {
        click();
        core.input().ask(viewer, "editor.ask-icon",
            answer -> {
                // In hand mode the held item becomes the custom icon and its type the fallback; an
                // empty hand only sends a message and leaves the icon as it was.
                if (answer.equalsIgnoreCase("mano") || answer.equalsIgnoreCase("hand")) {
                    ItemStack held = viewer.getInventory().getItemInMainHand();
                    if (held.getType().isAir()) {
                        core.messages().send(viewer, "editor.empty-hand");
                    } else {
                        draft.icon = ItemSpec.of(held);
                        draft.fallbackIcon = held.getType();
                    }
                } else {
                    // A plain material name is upper-cased before matching; a match sets the
                    // fallback and drops any custom icon.
                    Material material = Material.matchMaterial(answer.trim().toUpperCase(Locale.ROOT));
                    if (material != null) {
                        draft.fallbackIcon = material;
                        draft.icon = null;
                    } else {
                        // Only when no material matches is the answer parsed as an item spec;
                        // success sets the custom icon and leaves the fallback material unchanged.
                        ItemSpec spec = ItemSpec.parse(core, answer, "icon editor");
                        if (spec == null) {
                            core.messages().send(viewer, "editor.bad-material", "value", answer);
                        } else {
                            draft.icon = spec;
                        }
                    }
                }
                openLater(this);
            },
            () -> openLater(this));
    }

    private void askGroup(Quest.Builder draft) {
        click();
        List<String> groups = core.editor().groupIds();
        // Existing group ids are listed as a hint, but the answer is not checked against them; it
        // only has to pass Ids.file, and a null result rejects it.
        core.messages().send(viewer, "editor.groups-available", "groups", String.join(", ", groups));
        core.input().ask(viewer, "editor.ask-group",
            answer -> {
                String cleaned = Ids.file(answer);
                if (cleaned == null) {
                    core.messages().send(viewer, "editor.bad-id", "id", answer);
                } else {
                    draft.groupId = cleaned;
                }
                openLater(this);
            },
            () -> openLater(this));
    }

    private void askCondition(Quest.Builder draft) {
        click();
        core.input().ask(viewer, "editor.ask-condition",
            answer -> {
                // "-" removes all conditions; otherwise one parsed condition is appended, and a
                // failed parse leaves the list unchanged.
                if (answer.equalsIgnoreCase("-")) {
                    draft.conditions.clear();
                    openLater(this);
                    return;
                }
                Condition condition =
                    Conditions.parse(core, answer, "editor di " + draft.id);
                if (condition == null) {
                    core.messages().send(viewer, "editor.bad-condition", "value", answer);
                } else {
                    draft.conditions.add(condition);
                }
                openLater(this);
            },
            () -> openLater(this));
    }

    private void askTimeLimit(Quest.Builder draft) {
        click();
        core.input().ask(viewer, "editor.ask-time-limit",
            answer -> {
                // "-" or "0" clears the limit; anything else goes through TimeUtil.parse, and an
                // unparsable answer keeps the previous limit.
                if (answer.equalsIgnoreCase("-") || answer.equals("0")) {
                    draft.timeLimitMillis = 0L;
                } else {
                    Duration parsed = TimeUtil.parse(answer);
                    if (parsed == null) {
                        core.messages().send(viewer, "editor.bad-duration", "value", answer);
                    } else {
                        draft.timeLimitMillis = parsed.toMillis();
                    }
                }
                openLater(this);
            },
            () -> openLater(this));
    }

    private void askRepeat(Quest.Builder draft) {
        click();
        // The number is clamped to 0..10000 before narrowing to int: 25000 becomes 10000 and -3
        // becomes 0, which the button then shows as "-".
        core.input().askNumber(viewer, "editor.ask-repeat",
            answer -> { draft.maxCompletions = (int) Math.max(0L, Math.min(10000L, answer.longValue())); openLater(this); },
            () -> openLater(this));
    }

    private void askChain(Quest.Builder draft) {
        click();
        core.input().ask(viewer, "editor.ask-chain",
            answer -> {
                if (answer.equalsIgnoreCase("-")) {
                    draft.chain = null;
                    draft.chainStep = 0;
                    openLater(this);
                    return;
                }
                // The answer splits on whitespace into chain id and optional step: "main 3" sets
                // chain "main", step 3; "main x" sets step 0; "main" alone keeps the previous
                // step.
                String[] parts = answer.trim().split("\\s+");
                draft.chain = parts[0];
                if (parts.length > 1) {
                    try {
                        draft.chainStep = Integer.parseInt(parts[1]);
                    } catch (NumberFormatException ignored) {
                        draft.chainStep = 0;
                    }
                }
                openLater(this);
            },
            () -> openLater(this));
    }

    private void askRequires(Quest.Builder draft) {
        click();
        core.input().ask(viewer, "editor.ask-requires",
            answer -> {
                if (answer.equalsIgnoreCase("-")) {
                    draft.requires.clear();
                    openLater(this);
                    return;
                }
                // Only ids of quests known to the quest registry are added; unknown ids send a
                // message and change nothing.
                if (core.quests().quest(answer) == null) {
                    core.messages().send(viewer, "editor.unknown-quest", "id", answer);
                } else {
                    draft.requires.add(answer);
                }
                openLater(this);
            },
            () -> openLater(this));
    }

    private void askNpc(Quest.Builder draft) {
        click();
        // Without NPC support the prompt is skipped entirely and the menu reopens right away.
        if (!core.npcs().available()) {
            core.messages().send(viewer, "editor.no-npcs");
            openLater(this);
            return;
        }
        core.input().ask(viewer, "editor.ask-npc",
            answer -> {
                draft.npc = answer.equalsIgnoreCase("-") ? null : answer;
                openLater(this);
            },
            () -> openLater(this));
    }

    /** Opens the quest menu with the working draft as a preview. */
    private void preview(Quest.Builder draft) {
        // A quest with no objectives cannot be previewed, matching the NO_OBJECTIVES save result.
        if (draft.objectives.isEmpty()) {
            error();
            core.messages().send(viewer, "editor.no-objectives");
            return;
        }
        click();
        // The preview is built from the draft in memory; nothing is saved and the draft stays
        // editable when returning through the parent link.
        Quest preview = draft.build();
        openLater(new QuestMenu(core, viewer, preview).parent(this));
    }

    private void save() {
        // Only OK closes the menu; every other result plays the error sound and leaves the editor
        // open for corrections.
        EditorService.SaveResult result = core.editor().save(viewer);
        switch (result) {
            case OK -> {
                bigSuccess();
                close();
                core.messages().send(viewer, "editor.saved");
            }
            case NO_OBJECTIVES -> { error(); core.messages().send(viewer, "editor.no-objectives"); }
            case LIMIT_REACHED -> { error(); core.messages().send(viewer, "editor.limit-reached",
                "max", String.valueOf(core.licenses().limits().maxQuests())); }
            case BAD_ID -> { error(); core.messages().send(viewer, "editor.bad-id", "id", "?"); }
            default -> { error(); core.messages().send(viewer, "editor.save-failed"); }
        }
    }

    private void cancel() {
        // Ask for confirmation; if declined, reopen the editor shortly after.
        close();
        core.prompts().ask(viewer, "editor.cancel-confirm",
            () -> { core.editor().discard(viewer); core.messages().send(viewer, "editor.cancelled"); },
            () -> core.scheduler().entityLater(viewer, this::open, 5L));
    }

    private static String slotOf(String messageKey) {
        // Only the last key segment is used: "editor.field.display" gives "display.slot"; a key
        // without dots is used whole.
        int dot = messageKey.lastIndexOf('.');
        return (dot < 0 ? messageKey : messageKey.substring(dot + 1)) + ".slot";
    }
}
