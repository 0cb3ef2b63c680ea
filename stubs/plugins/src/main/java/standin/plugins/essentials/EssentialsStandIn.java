// Stand-in for the ShadowEssentials hub plug-in: the plug-in named "ShadowEssentials" whose core()
// holds the suite registry and the NPC module's service (net.lorletix.essentials.module.npc.NpcService).
package standin.plugins.essentials;

import net.lorletix.essentials.api.suite.SuiteRegistry;
import net.lorletix.essentials.module.npc.Npc;
import net.lorletix.essentials.module.npc.NpcService;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.java.JavaPlugin;

import standin.plugins.common.StandInCommand;

/**
 * Commands: {@code /npc create <id> <player>} (a villager where the player stands),
 * {@code /npc remove <id>}, {@code /npc click <player> <id>} (the player right-clicks it),
 * {@code /npc list}; {@code /suite} lists what was announced to the hub.
 */
public final class EssentialsStandIn extends JavaPlugin {

    private final HubCore core = new HubCore();
    private final MemoryNpcService npcs = new MemoryNpcService();

    /** The hub core: suite() and service(Class). */
    public HubCore core() {
        return core;
    }

    /** Stand-in: the NPC module's service. */
    public MemoryNpcService npcs() {
        return npcs;
    }

    @Override
    public void onEnable() {
        core.setService(NpcService.class, npcs);
        StandInCommand.register(this, "npc", "Stand-in ShadowEssentials NPCs",
                new StandInCommand("/npc create <id> <player> | remove <id> | click <player> <id> | list", "create",
                        "remove", "click", "list") {
                    @Override
                    protected void run(CommandSender sender, String[] args) {
                        switch (action(args, 1)) {
                            case "create" -> {
                                if (args.length < 3) {
                                    throw usage();
                                }
                                Player near = online(args[2]);
                                Entity entity = near.getWorld().spawnEntity(near.getLocation(), EntityType.VILLAGER);
                                npcs.create(args[1], entity);
                                sender.sendMessage("NPC " + args[1] + " is " + entity.getUniqueId());
                            }
                            case "remove" -> {
                                if (args.length < 2) {
                                    throw usage();
                                }
                                Npc npc = npcs.byId(args[1]);
                                if (npc != null) {
                                    npc.entity().remove();
                                }
                                sender.sendMessage(npcs.remove(args[1]) ? "Removed" : "No NPC " + args[1]);
                            }
                            case "click" -> {
                                if (args.length < 3) {
                                    throw usage();
                                }
                                Npc npc = npcs.byId(args[2]);
                                if (npc == null) {
                                    throw new IllegalArgumentException("No NPC " + args[2]);
                                }
                                new PlayerInteractEntityEvent(online(args[1]), npc.entity(), EquipmentSlot.HAND)
                                        .callEvent();
                                sender.sendMessage(args[1] + " clicked " + args[2]);
                            }
                            case "list" -> {
                                StringBuilder out = new StringBuilder("NPCs:");
                                for (Npc npc : npcs.all()) {
                                    out.append(' ').append(npc.id());
                                }
                                sender.sendMessage(out.toString());
                            }
                            default -> throw usage();
                        }
                    }
                });
        StandInCommand.register(this, "suite", "Stand-in ShadowEssentials: plug-ins announced to the hub",
                new StandInCommand("/suite") {
                    @Override
                    protected void run(CommandSender sender, String[] args) {
                        StringBuilder out = new StringBuilder("Announced:");
                        for (SuiteRegistry.PluginInfo info : core.suite().announced()) {
                            out.append(' ').append(info);
                        }
                        sender.sendMessage(out.toString());
                    }
                });
    }

    @Override
    public void onDisable() {
        core.setService(NpcService.class, null);
    }
}
