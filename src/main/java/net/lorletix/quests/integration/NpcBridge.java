/*
 * Links entities from the hub plugin's NPC service to quests. detect reflectively obtains that
 * service and its of(Entity) method, and load merges quest-side npc keys and npcs.yml into one map
 * from lowercased NPC id to quest ids. The interact listener uses both: a main-hand click on a
 * recognised NPC feeds talk_npc objectives, then one tick later the NPC's quests are walked to
 * report an active one, prompt for a startable one, or say nothing is left. bind and unbind edit
 * npcs.yml and then rebuild the map through load.
 */
package net.lorletix.quests.integration;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.core.config.ConfigFile;
import net.lorletix.quests.core.util.Ids;
import net.lorletix.quests.objective.listener.TrackerModule;
import net.lorletix.quests.quest.Quest;
import net.lorletix.quests.quest.QuestProgress;
import net.lorletix.quests.quest.QuestService;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.Plugin;

/**
 * Quest givers: a quest attached to an NPC from ShadowEssentials is offered through a prompt
 * when the NPC is clicked; the player can accept or decline. Two binding sources, complementary:
 * {@code npcs.yml} (which NPC offers what) and the {@code npc:} key on the quest itself.
 */
public final class NpcBridge implements TrackerModule {

    /**
     * Loaded by name through the hub plugin's class loader, so this class has no compile-time link
     * to it.
     */
    private static final String SERVICE = "net.lorletix.essentials.module.npc.NpcService";
    /**
     * Objective types this tracker module declares; onInteract reports the talk_npc one.
     */
    private static final Set<String> TYPES = Set.of("talk_npc");

    private final QuestsCore core;
    private Object service;
    private Method mOf;
    private Method mId;
    private String status = "absent";
    /** Npc id -> quest ids it offers, in configuration order. */
    private final Map<String, List<String>> bindings = new LinkedHashMap<>();

    public NpcBridge(QuestsCore core) {
        this.core = core;
    }

    @Override
    public String id() {
        return "npc";
    }

    @Override
    public Set<String> types() {
        return TYPES;
    }

    public void detect() {
        // Cleared up front so any early return or failure below leaves available() false instead
        // of keeping handles from an earlier detect.
        service = null;
        mOf = null;
        mId = null;
        Plugin hub = Bukkit.getPluginManager().getPlugin("ShadowEssentials");
        if (hub == null || !hub.isEnabled()) {
            status = "ShadowEssentials missing";
            return;
        }
        try {
            ClassLoader loader = hub.getClass().getClassLoader();
            Object coreApi = hub.getClass().getMethod("core").invoke(hub);
            Class<?> type = Class.forName(SERVICE, false, loader);
            // The hub's service lookup may answer with an Optional or with the service itself;
            // both are accepted, and an empty answer means the NPC module is not running.
            Object reg = coreApi.getClass().getMethod("service", Class.class).invoke(coreApi, type);
            Object found = reg instanceof Optional<?> opt ? opt.orElse(null) : reg;
            if (found == null) {
                status = "NPC module off";
                return;
            }
            service = found;
            mOf = type.getMethod("of", Entity.class);
            status = "ShadowEssentials";
        } catch (Throwable broken) {
            service = null;
            status = "hook failed";
            core.logger().fine("NPC: hooking into ShadowEssentials failed (" + broken.getClass().getSimpleName() + ").");
        }
    }

    public boolean available() {
        return service != null && mOf != null;
    }

    public String status() {
        return status;
    }

    /* ---- bindings ---- */

    public void load() {
        // Rebuilt from scratch each call; quest-declared givers are added first, then npcs.yml
        // ones, so a quest listed in both places appears twice in that NPC's list.
        bindings.clear();
        for (Quest quest : core.quests().allQuests()) {
            if (quest.npc() == null || quest.npc().isBlank()) continue;
            bindings.computeIfAbsent(quest.npc().toLowerCase(Locale.ROOT), key -> new ArrayList<>()).add(quest.id());
        }
        ConfigFile file = core.configs().get("npcs.yml");
        if (file != null) {
            ConfigurationSection section = file.section("npcs");
            if (section != null) {
                for (String npc : section.getKeys(false)) {
                    // A list of quest ids or a single quest id: both forms are accepted.
                    List<String> quests = section.getStringList(npc);
                    // getStringList yields an empty list for a scalar value, so the single-id form
                    // is read again with getString.
                    if (quests.isEmpty()) {
                        String single = section.getString(npc);
                        if (single != null && !single.isBlank()) quests = List.of(single);
                    }
                    for (String questId : quests) {
                        bindings.computeIfAbsent(npc.toLowerCase(Locale.ROOT), key -> new ArrayList<>()).add(questId);
                    }
                }
            }
        }
        // The count is of NPCs with at least one quest, not of quests.
        if (!bindings.isEmpty()) core.logger().info("NPC: " + bindings.size() + " quest givers with quests to offer.");
    }

    public boolean hasBindings() {
        return !bindings.isEmpty();
    }

    public Map<String, List<String>> bindings() {
        return bindings;
    }

    /** Adds a binding. Persists to npcs.yml. */
    public boolean bind(String npcId, String questId) {
        ConfigFile file = core.configs().get("npcs.yml");
        if (file == null) return false;
        // Ids.file decides the stored key; a null result rejects the NPC id without touching the
        // file.
        String clean = Ids.file(npcId);
        if (clean == null) return false;
        String key = "npcs." + clean;
        List<String> quests = new ArrayList<>(file.getStringList(key));
        // Only the npcs.yml list is checked, so a quest already bound through its own npc key can
        // still be added here.
        if (quests.contains(questId)) return false;
        quests.add(questId);
        file.set(key, quests);
        file.save();
        // Reloading rebuilds the in-memory map, which is what the interact listener reads.
        load();
        return true;
    }

    /** Removes a binding. Leaves nothing behind when the last quest goes. */
    public boolean unbind(String npcId, String questId) {
        ConfigFile file = core.configs().get("npcs.yml");
        if (file == null) return false;
        String clean = Ids.file(npcId);
        if (clean == null) return false;
        String key = "npcs." + clean;
        List<String> quests = new ArrayList<>(file.getStringList(key));
        // Returns false when the quest is not in this NPC's npcs.yml list, including a binding
        // that comes only from a quest's npc key.
        if (!quests.remove(questId)) return false;
        // Setting the path to null removes the key, so an NPC with no quests left disappears from
        // the file.
        file.set(key, quests.isEmpty() ? null : quests);
        file.save();
        load();
        return true;
    }

    /* ---- interaction ---- */

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onInteract(PlayerInteractEntityEvent event) {
        if (!available()) return;
        if (event.getHand() != EquipmentSlot.HAND) return; // offhand fires the event twice
        String npcId = npcIdOf(event.getRightClicked());
        if (npcId == null) return;
        Player player = event.getPlayer();
        // Counts for "talk to X" objectives.
        core.objectives().named(player, "talk_npc", 1L, npcId, player.getLocation());
        List<String> offered = bindings.get(npcId.toLowerCase(Locale.ROOT));
        if (offered == null || offered.isEmpty()) return;
        // The offer is made one tick later.
        core.scheduler().entityLater(player, () -> offer(player, npcId, offered), 1L);
    }

    /**
     * Walks quests in binding order and stops at the first that needs a message: with [a, b, c]
     * where a is unknown, b is done for now and c is active, the player hears that c is already
     * taken and nothing is offered.
     */
    private void offer(Player player, String npcId, List<String> offered) {
        for (String questId : offered) {
            Quest quest = core.quests().quest(questId);
            if (quest == null) continue;
            if (core.quests().doneForNow(player, quest)) continue;
            QuestProgress progress = core.quests().progressOf(player, quest);
            if (progress != null && progress.active()) {
                core.messages().send(player, "npc.already-taken", "npc", npcId,
                        "quest", core.messages().plain(core.messages().parse(quest.display())));
                return;
            }
            // Computed before the prompt and reused by the start-failure message inside the accept
            // callback.
            String title = core.messages().plain(core.messages().parse(quest.display()));
            core.prompts().ask(player, "npc.offer", () -> {
                // start runs only on accept; any result other than OK is reported with that
                // result's own text.
                QuestService.StartResult result = core.quests().start(player, questId);
                if (result != QuestService.StartResult.OK) {
                    core.messages().send(player, "quest.start-failed", "quest", title,
                            "reason", result.text(core.messages(), player));
                }
            }, () -> core.messages().send(player, "npc.declined", "npc", npcId),
               "npc", npcId, "quest", title);
            return;
        }
        // No quest left to offer right now.
        core.messages().send(player, "npc.nothing", "npc", npcId);
    }

    /** The NPC id behind an entity, null when it is not one of ours. */
    private String npcIdOf(Entity entity) {
        // Any reflective failure reads as "not an NPC", so onInteract ignores the click.
        try {
            Object npc = mOf.invoke(service, entity);
            if (npc == null) return null;
            if (mId == null) mId = npc.getClass().getMethod("id");
            Object id = mId.invoke(npc);
            return id == null ? null : String.valueOf(id);
        } catch (Throwable broken) {
            return null;
        }
    }
}
