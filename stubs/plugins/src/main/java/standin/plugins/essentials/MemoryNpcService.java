// Stand-in for the ShadowEssentials hub's NPC module: net.lorletix.essentials.module.npc.NpcService in memory.
package standin.plugins.essentials;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.lorletix.essentials.module.npc.Npc;
import net.lorletix.essentials.module.npc.NpcService;

import org.bukkit.entity.Entity;

/** NPCs by id; an entity is found by its UUID. */
public final class MemoryNpcService implements NpcService {

    private final Map<String, Npc> byId = new LinkedHashMap<>();

    @Override
    public synchronized Npc of(Entity entity) {
        if (entity == null) {
            return null;
        }
        for (Npc npc : byId.values()) {
            if (npc.entity().getUniqueId().equals(entity.getUniqueId())) {
                return npc;
            }
        }
        return null;
    }

    @Override
    public synchronized Npc create(String id, Entity entity) {
        if (id == null || id.isBlank() || entity == null) {
            throw new IllegalArgumentException("An NPC needs an id and an entity");
        }
        Npc npc = new Npc(id, entity);
        byId.put(id, npc);
        return npc;
    }

    @Override
    public synchronized boolean remove(String id) {
        return byId.remove(id) != null;
    }

    @Override
    public synchronized Npc byId(String id) {
        return byId.get(id);
    }

    @Override
    public synchronized Collection<Npc> all() {
        return new ArrayList<>(byId.values());
    }
}
