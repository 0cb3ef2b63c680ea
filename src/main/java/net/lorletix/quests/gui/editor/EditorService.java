package net.lorletix.quests.gui.editor;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.core.config.ConfigFile;
import net.lorletix.quests.core.util.Ids;
import net.lorletix.quests.quest.Quest;
import net.lorletix.quests.quest.QuestGroup;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Persistence and session state of the in-game quest editor.
 *
 * <p>The editor works on a {@link Quest.Builder} held in memory, keyed by the
 * editing player, so a GUI session can span several menus. Saving serialises
 * the draft through {@link Quest#toYaml()} into the group's YAML file and
 * reloads the content.</p>
 */
public final class EditorService {

    private final QuestsCore core;
    /** Drafts in progress, by the player editing them. */
    private final Map<UUID, Quest.Builder> drafts = new ConcurrentHashMap<>();
    /** The file an edited quest was opened from, by the player editing it. */
    private final Map<UUID, String> origin = new ConcurrentHashMap<>();

    public EditorService(QuestsCore core) { this.core = core; }

    /** The quest under edit by this player, or {@code null} if there is none. */
    public Quest.Builder draft(Player player) { return drafts.get(player.getUniqueId()); }

    public boolean hasDraft(Player player) { return drafts.containsKey(player.getUniqueId()); }

    /** Start a brand-new quest. Nothing is created on disk until it is saved. */
    public Quest.Builder create(Player player, String id, String groupId) {
        Quest.Builder builder = new Quest.Builder();
        builder.id = id;
        builder.groupId = groupId;
        builder.display = id;
        drafts.put(player.getUniqueId(), builder);
        // Clearing the origin keeps a new quest from being written into the file of a quest this
        // player edited earlier.
        origin.remove(player.getUniqueId());
        return builder;
    }

    /** Open an existing quest for editing — on a copy, never the live one. */
    public Quest.Builder edit(Player player, Quest quest) {
        // The live quest is untouched until save; edits go to this builder.
        Quest.Builder builder = quest.toBuilder();
        drafts.put(player.getUniqueId(), builder);
        QuestGroup group = core.quests().group(quest.groupId());
        // An origin is stored only when the quest's group is loaded.
        if (group != null) origin.put(player.getUniqueId(), group.fileId());
        return builder;
    }

    public void discard(Player player) {
        drafts.remove(player.getUniqueId());
        origin.remove(player.getUniqueId());
    }

    /** Forget any draft a player left behind. */
    public void forget(UUID player) { drafts.remove(player); origin.remove(player); }

    public int openDrafts() { return drafts.size(); }

    /** Outcome of a save attempt, mapped onto a message by the caller. */
    public enum SaveResult { OK, NO_DRAFT, BAD_ID, NO_OBJECTIVES, LIMIT_REACHED, WRITE_FAILED }

    /**
     * Validate and persist the player's draft, then reload the content.
     *
     * @return the outcome; the draft is kept on failure so the author can fix it
     */
    public SaveResult save(Player player) {
        Quest.Builder builder = drafts.get(player.getUniqueId());
        if (builder == null) return SaveResult.NO_DRAFT;
        // The id is normalised and written back, so the saved key and later lookups use the
        // normalised form.
        String id = Ids.file(builder.id);
        if (id == null) return SaveResult.BAD_ID;
        builder.id = id;
        if (builder.objectives.isEmpty()) return SaveResult.NO_OBJECTIVES;

        // The quest limit applies only when no loaded quest has this id. Overwriting an existing
        // quest never counts against it.
        boolean isNew = core.quests().quest(id) == null;
        if (isNew && !core.licenses().limits().allowsAnotherQuest(core.quests().questCount())) {
            return SaveResult.LIMIT_REACHED;
        }

        // A missing or blank group falls back to the editor folder. The draft keeps that value
        // even if the save fails later.
        String groupId = builder.groupId == null || builder.groupId.isBlank()
                ? core.settings().editorFolder() : builder.groupId;
        builder.groupId = groupId;
        File target = fileFor(player, groupId);
        try {
            YamlConfiguration yaml = target.isFile() ? YamlConfiguration.loadConfiguration(target) : new YamlConfiguration();
            if (!yaml.contains("config-version")) yaml.set("config-version", 1);
            // An existing group header is left as is, even if its id differs from groupId.
            if (!yaml.contains("group.id")) {
                // A file without a group header gets a default one named after the group id.
                yaml.set("group.id", groupId);
                yaml.set("group.display", groupId);
                yaml.set("group.period", "NEVER");
                yaml.set("group.size", "all");
            }
            yaml.set("quests." + id, toSection(builder.build().toYaml()));
            File parent = target.getParentFile();
            // A failed mkdirs is not sent to the error report, and the draft is kept as with any
            // other failure.
            if (parent != null && !parent.exists() && !parent.mkdirs()) return SaveResult.WRITE_FAILED;
            yaml.save(target);
        } catch (Exception unwritable) {
            core.errors().report(unwritable, "saving quest " + id);
            return SaveResult.WRITE_FAILED;
        }
        // Drafts are dropped only after the file is written. Every earlier return keeps them for
        // another try.
        drafts.remove(player.getUniqueId());
        origin.remove(player.getUniqueId());

        // Reload on the global scheduler and publish the change.
        core.scheduler().global(() -> {
            core.configs().load();
            core.loadContent();
        });
        // Published right away, while the reload above still waits on the scheduler.
        core.sync().publish("quests", id);
        return SaveResult.OK;
    }

    /** Remove a quest from its group file. */
    public boolean delete(Quest quest) {
        if (quest == null) return false;
        QuestGroup group = core.quests().group(quest.groupId());
        if (group == null) return false;
        File target = new File(core.configs().dataFolder(), group.fileId());
        if (!target.isFile()) return false;
        try {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(target);
            yaml.set("quests." + quest.id(), null);
            yaml.save(target);
        } catch (Exception unwritable) {
            core.errors().report(unwritable, "deleting quest " + quest.id());
            return false;
        }
        // Nothing is reloaded or published when the group or file is missing or the write fails.
        core.scheduler().global(() -> { core.configs().load(); core.loadContent(); });
        core.sync().publish("quests", quest.id());
        return true;
    }

    /**
     * The file a draft is written to: the file it was opened from when editing,
     * otherwise the file of its group, otherwise {@code quests/<group>.yml} with
     * the group id turned into a safe file name.
     */
    private File fileFor(Player player, String groupId) {
        // The opened-from file wins over the group, so changing a draft's group does not move an
        // existing quest to another file.
        String previous = origin.get(player.getUniqueId());
        if (previous != null && Ids.safeRelative(previous)) {
            return new File(core.configs().dataFolder(), previous);
        }
        QuestGroup group = core.quests().group(groupId);
        if (group != null && Ids.safeRelative(group.fileId())) {
            return new File(core.configs().dataFolder(), group.fileId());
        }
        String name = Ids.file(groupId);
        if (name == null) name = "editor";
        // New groups go under the quests folder. An id that Ids.file rejects becomes editor.yml.
        return new File(core.configs().folder("quests"), name + ".yml");
    }

    /** Recursively turn a canonical quest map into a nestable YAML section map. */
    private static Object toSection(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> converted = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Keys become strings, e.g. an integer key 1 becomes "1", and LinkedHashMap keeps
                // the original order.
                converted.put(String.valueOf(entry.getKey()), toSection(entry.getValue()));
            }
            return converted;
        }
        if (value instanceof List<?> list) {
            List<Object> converted = new ArrayList<>(list.size());
            for (Object entry : list) converted.add(toSection(entry));
            return converted;
        }
        return value;
    }

    /** Group ids an author can file a new quest under. */
    public List<String> groupIds() {
        List<String> ids = new ArrayList<>();
        for (QuestGroup group : core.quests().groups()) ids.add(group.id());
        String editor = core.settings().editorFolder();
        // The editor folder is always offered, appended last unless a group already has that id.
        if (!ids.contains(editor)) ids.add(editor);
        return ids;
    }

    /** Whether a quest with this id is loaded. */
    public boolean exists(String id) { return core.quests().quest(id) != null; }

    /** The configuration file backing a live quest, or {@code null} without a group. */
    public ConfigFile fileOf(Quest quest) {
        QuestGroup group = core.quests().group(quest.groupId());
        return group == null ? null : core.configs().get(group.fileId());
    }
}
