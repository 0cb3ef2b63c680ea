// Stand-in for Paper's API: org.bukkit.Server, the members the plug-in and bStats reach.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The running server. */
public interface Server {

    String getName();

    String getVersion();

    String getBukkitVersion();

    /** Paper: the Minecraft version, e.g. "1.21.9". */
    String getMinecraftVersion();

    boolean getOnlineMode();

    int getPort();

    Logger getLogger();

    Collection<? extends Player> getOnlinePlayers();

    /** Online player whose name is this one or starts with it (case-insensitive), or null. */
    Player getPlayer(String name);

    /** Online player with exactly this name (case-insensitive), or null. */
    Player getPlayerExact(String name);

    Player getPlayer(UUID id);

    OfflinePlayer getOfflinePlayer(UUID id);

    OfflinePlayer getOfflinePlayer(String name);

    /** Paper: the player with this name if the server has seen them, else null. */
    OfflinePlayer getOfflinePlayerIfCached(String name);

    World getWorld(String name);

    World getWorld(UUID id);

    List<World> getWorlds();

    Inventory createInventory(InventoryHolder owner, int size);

    Inventory createInventory(InventoryHolder owner, int size, Component title);

    PlayerProfile createProfile(UUID id);

    PlayerProfile createProfile(String name);

    PlayerProfile createProfile(UUID id, String name);

    ConsoleCommandSender getConsoleSender();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    boolean isPrimaryThread();

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    BukkitScheduler getScheduler();

    GlobalRegionScheduler getGlobalRegionScheduler();

    RegionScheduler getRegionScheduler();

    AsyncScheduler getAsyncScheduler();
}
