/*
 * Edits one objective of the viewer's draft, found by its position, through a working map of its
 * values. Each field button asks for a value in chat, or takes the player's location, writes it
 * into the map and calls rebuild, which parses the whole map into a new Objective and puts it into
 * the draft on success. Because the map outlives a failed parse, the menu keeps showing the
 * rejected value while the draft keeps the previous objective. Every answer ends with the menu
 * reopening two ticks later, and build or rebuild closes the menu when the draft is gone or no
 * longer has an objective at this position.
 */
package net.lorletix.quests.gui.editor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.core.gui.ItemBuilder;
import net.lorletix.quests.core.gui.Menu;
import net.lorletix.quests.core.gui.MenuLayout;
import net.lorletix.quests.objective.Objective;
import net.lorletix.quests.objective.ObjectiveType;
import net.lorletix.quests.quest.Quest;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Field-by-field editor for one objective of the draft.
 *
 * <p>Every field edits a plain value; after each change the values are
 * re-parsed through {@link Objective#parse} and put back into the draft. An
 * invalid combination is reported and the draft keeps the previous objective.</p>
 */
public final class ObjectiveEditMenu extends Menu {

    private final MenuLayout layout;
    /**
     * Position in the draft's objective list; current() returns whatever objective sits there now.
     */
    private final int index;
    private final Map<String, Object> values;

    public ObjectiveEditMenu(QuestsCore core, Player viewer, Objective objective) {
        super(core, viewer);
        layout = new MenuLayout(core.configs().menu("editor"), core.messages(), "objective-edit", viewer);
        index = objective.index();
        // A copy of the objective's values; every edit goes into this map, not into the objective
        // itself.
        values = new LinkedHashMap<>(objective.toMap());
    }

    /** The objective being edited, re-read from the draft so other edits survive. */
    private Objective current() {
        Quest.Builder draft = core.editor().draft(viewer);
        // Null when the viewer has no draft or the list is shorter than the index; build then
        // closes the menu.
        if (draft == null || index >= draft.objectives.size()) return null;
        return draft.objectives.get(index);
    }

    private ObjectiveType type() {
        Objective objective = current();
        return objective == null ? null : objective.type();
    }

    @Override protected Component title() {
        return layout.component("title", "lang:menu.objective-edit.title",
                "type", String.valueOf(values.getOrDefault("type", "?")));
    }

    @Override protected int rows() { return layout.rows("rows", 4); }

    @Override
    protected void build() {
        Objective objective = current();
        if (objective == null) { close(); return; }
        frame(layout.material("frame", Material.PURPLE_STAINED_GLASS_PANE));

        // Shows 1 when the map has no amount.
        field(10, Material.TARGET, "editor.obj.amount", String.valueOf(values.getOrDefault("amount", 1)), this::askAmount);

        // Only types with a filter have a target.
        if (objective.type().filter() != ObjectiveType.Filter.NONE) {
            field(11, objective.type().icon(), "editor.obj.target",
                    join(values.get("target")), this::askTarget);
        }
        field(12, Material.GRASS_BLOCK, "editor.obj.world", join(values.get("world")), () -> askList("world", "editor.ask-world"));
        field(13, Material.OAK_SAPLING, "editor.obj.biome", join(values.get("biome")), () -> askList("biome", "editor.ask-biome"));
        field(14, Material.MAP, "editor.obj.region", join(values.get("region")), () -> askList("region", "editor.ask-region"));

        // Shows "min .. max" with "-" for a missing bound; after entering "60..120" it reads "60.0
        // .. 120.0", since askHeight stores doubles.
        field(15, Material.LADDER, "editor.obj.height",
                values.getOrDefault("min-y", "-") + " .. " + values.getOrDefault("max-y", "-"), this::askHeight);
        field(16, Material.WRITABLE_BOOK, "editor.obj.description",
                String.valueOf(values.getOrDefault("description", "-")), this::askDescription);

        if (objective.type().requiresTarget()) {
            field(19, Material.COMPASS, "editor.obj.location",
                    String.valueOf(values.getOrDefault("location", "-")), this::takeLocation);
        }
        // Only a stored Boolean true counts as on; switching off removes the key instead of
        // storing false.
        boolean silk = Boolean.TRUE.equals(values.get("silk-touch"));
        field(20, silk ? Material.ENCHANTED_BOOK : Material.BOOK, "editor.obj.silk",
                yesNo(silk), () -> {
                    if (silk) values.remove("silk-touch"); else values.put("silk-touch", true);
                    rebuild();
                });

        set(layout.slot("back.slot", 31), ItemBuilder.of(Material.ARROW).name(layout.component("back.name", "lang:menu.back"))
                .hideAll().build(), e -> { click(); back(); });
    }

    /**
     * The slot comes from the layout key derived from the message key, with the given slot as
     * default; for "editor.obj.world" that reads "world.slot" and the messages
     * "editor.obj.world-value" and "editor.obj.world-lore".
     */
    private void field(int slot, Material material, String key, Object value, Runnable onClick) {
        List<Component> description = new ArrayList<>();
        description.add(text(key + "-value", "value", value == null ? "-" : String.valueOf(value)));
        description.addAll(lore(key + "-lore"));
        set(layout.slot(slotOf(key), slot), ItemBuilder.of(material).name(text(key)).lore(description).hideAll().build(),
                e -> onClick.run());
    }

    private String yesNo(boolean value) {
        return core.messages().plain(core.messages().render(viewer,
                value ? "common.yes-word" : "common.no-word"));
    }

    /**
     * Null or an empty list gives "-"; a list of "world" and "world_nether" gives "world,
     * world_nether"; any other value uses String.valueOf.
     */
    private static String join(Object value) {
        if (value == null) return "-";
        if (value instanceof List<?> list) {
            if (list.isEmpty()) return "-";
            StringBuilder text = new StringBuilder();
            for (Object entry : list) { if (!text.isEmpty()) text.append(", "); text.append(entry); }
            return text.toString();
        }
        return String.valueOf(value);
    }

    private void askAmount() {
        click();
        core.input().askNumber(viewer, "editor.ask-amount-plain", amount -> {
            // Clamped to at least 1 and truncated to a whole number, so 0 or -5 is stored as 1 and
            // 2.7 as 2.
            values.put("amount", Math.max(1, amount.longValue()));
            rebuild();
        }, this::reopenLater);
    }

    private void askTarget() {
        ObjectiveType type = type();
        if (type == null) return;
        click();
        // Material and entity filters get their own prompts; every other filter uses the name
        // prompt.
        String hint = switch (type.filter()) {
            case MATERIAL -> "editor.ask-target-material";
            case ENTITY -> "editor.ask-target-entity";
            default -> "editor.ask-target-name";
        };
        // "-" in any letter case clears the target; cancelling reopens the menu without
        // rebuilding.
        core.input().ask(viewer, hint, answer -> {
            if (answer.equalsIgnoreCase("-")) values.remove("target");
            else values.put("target", split(answer));
            rebuild();
        }, this::reopenLater);
    }

    private void askList(String key, String questionKey) {
        click();
        core.input().ask(viewer, questionKey, answer -> {
            if (answer.equalsIgnoreCase("-")) values.remove(key);
            else values.put(key, split(answer));
            rebuild();
        }, this::reopenLater);
    }

    private void askHeight() {
        click();
        core.input().ask(viewer, "editor.ask-height", answer -> {
            if (answer.equalsIgnoreCase("-")) { values.remove("min-y"); values.remove("max-y"); rebuild(); return; }
            // Accept "60..120", "60 120" or "60,120"; order is normalised.
            String cleaned = answer.replace("..", " ").replace(",", " ").trim();
            // "60..120" becomes "60 120" and splits into two numbers; a single number sets both
            // bounds, and an empty answer leaves one empty part, which fails to parse.
            String[] parts = cleaned.split("\\s+");
            try {
                double min = Double.parseDouble(parts[0]);
                double max = parts.length > 1 ? Double.parseDouble(parts[1]) : min;
                // Stored in order, so "120,60" still gives min 60 and max 120.
                values.put("min-y", Math.min(min, max));
                values.put("max-y", Math.max(min, max));
            } catch (Exception notNumbers) {
                core.messages().send(viewer, "common.invalid-number", "value", answer);
            }
            rebuild();
        }, this::reopenLater);
    }

    private void askDescription() {
        click();
        core.input().ask(viewer, "editor.ask-objective-description", answer -> {
            // Stored as typed, unlike list fields, which split lower-cases.
            if (answer.equalsIgnoreCase("-")) values.remove("description");
            else values.put("description", answer);
            rebuild();
        }, this::reopenLater);
    }

    /** Store the author's location and ask for the radius. */
    private void takeLocation() {
        click();
        Location where = viewer.getLocation();
        // Stored as "world,x,y,z" with coordinates rounded to whole numbers, so x 10.6 becomes 11.
        values.put("location", where.getWorld().getName() + ","
                + Math.round(where.getX()) + "," + Math.round(where.getY()) + "," + Math.round(where.getZ()));
        // The location is already in the map, so cancelling the radius question still runs rebuild
        // and keeps it.
        core.input().askNumber(viewer, "editor.ask-radius", radius -> {
            // Radius is clamped to at least 1 and truncated to a whole number.
            values.put("radius", Math.max(1, radius.longValue()));
            rebuild();
        }, this::rebuild);
    }

    private static List<String> split(String answer) {
        List<String> values = new ArrayList<>();
        for (String part : answer.split(",")) {
            // Entries are trimmed and lower-cased and blanks dropped, so "Stone, ,DIRT" gives
            // stone and dirt.
            String token = part.trim().toLowerCase(Locale.ROOT);
            if (!token.isEmpty()) values.add(token);
        }
        return values;
    }

    /**
     * Re-parse the map into a fresh {@link Objective} and slot it back into the
     * draft. On failure the draft keeps the previous objective and the author is told.
     */
    private void rebuild() {
        Quest.Builder draft = core.editor().draft(viewer);
        if (draft == null || index >= draft.objectives.size()) { close(); return; }
        YamlConfiguration holder = new YamlConfiguration();
        // Objective.parse reads a configuration section, so the map is wrapped as the section
        // "objective" of a throwaway YAML document.
        ConfigurationSection section = holder.createSection("objective", values);
        Objective rebuilt = Objective.parse(core, section, index, "objective editor " + index);
        // Null means the values were rejected; the map keeps the rejected edit while the draft
        // stays unchanged.
        if (rebuilt == null) {
            core.messages().send(viewer, "editor.objective-invalid");
        } else {
            draft.objectives.set(index, rebuilt);
        }
        // Reopens in both cases, so the menu shows the new values even when they were rejected.
        reopenLater();
    }

    private void reopenLater() {
        core.scheduler().entityLater(viewer, this::open, 2L);
    }

    /** {@code editor.obj.amount} → {@code amount.slot}. */
    private static String slotOf(String messageKey) {
        // "editor.obj.amount" gives "amount.slot"; a key without a dot gives "<key>.slot".
        int dot = messageKey.lastIndexOf('.');
        return (dot < 0 ? messageKey : messageKey.substring(dot + 1)) + ".slot";
    }
}
