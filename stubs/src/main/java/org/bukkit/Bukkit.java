// Stand-in for Paper's API: org.bukkit.Bukkit, a static facade over the running Server.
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

/** Static access to the running {@link Server}. */
public final class Bukkit {

    private static volatile Server server;

    private Bukkit() {
    }

    /** The running server (null before one is installed). */
    public static Server getServer() {
        return server;
    }

    /**
     * Installs the running server. Unlike Bukkit, the stand-in lets a new server replace a
     * stopped one, so several tests can start servers one after another in one JVM.
     */
    public static void setServer(Server newServer) {
        server = newServer;
    }

    private static Server server() {
        Server current = server;
        // With no server installed, every facade method here throws IllegalStateException; Bukkit
        // itself calls straight through its null server field and fails with a
        // NullPointerException.
        if (current == null) {
            throw new IllegalStateException("No server is running");
        }
        return current;
    }

    public static String getName() {
        return server().getName();
    }

    public static String getVersion() {
        return server().getVersion();
    }

    public static String getBukkitVersion() {
        return server().getBukkitVersion();
    }

    public static String getMinecraftVersion() {
        return server().getMinecraftVersion();
    }

    public static boolean getOnlineMode() {
        return server().getOnlineMode();
    }

    public static int getPort() {
        return server().getPort();
    }

    public static Logger getLogger() {
        return server().getLogger();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server().getOnlinePlayers();
    }

    public static Player getPlayer(String name) {
        return server().getPlayer(name);
    }

    public static Player getPlayerExact(String name) {
        return server().getPlayerExact(name);
    }

    public static Player getPlayer(UUID id) {
        return server().getPlayer(id);
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return server().getOfflinePlayer(id);
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        return server().getOfflinePlayer(name);
    }

    public static OfflinePlayer getOfflinePlayerIfCached(String name) {
        return server().getOfflinePlayerIfCached(name);
    }

    public static World getWorld(String name) {
        return server().getWorld(name);
    }

    public static World getWorld(UUID id) {
        return server().getWorld(id);
    }

    public static List<World> getWorlds() {
        return server().getWorlds();
    }

    public static Inventory createInventory(InventoryHolder owner, int size) {
        return server().createInventory(owner, size);
    }

    public static Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return server().createInventory(owner, size, title);
    }

    public static PlayerProfile createProfile(UUID id) {
        return server().createProfile(id);
    }

    public static PlayerProfile createProfile(String name) {
        return server().createProfile(name);
    }

    public static PlayerProfile createProfile(UUID id, String name) {
        return server().createProfile(id, name);
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server().getConsoleSender();
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server().dispatchCommand(sender, commandLine);
    }

    public static boolean isPrimaryThread() {
        return server().isPrimaryThread();
    }

    public static PluginManager getPluginManager() {
        return server().getPluginManager();
    }

    public static ServicesManager getServicesManager() {
        return server().getServicesManager();
    }

    public static BukkitScheduler getScheduler() {
        return server().getScheduler();
    }

    public static GlobalRegionScheduler getGlobalRegionScheduler() {
        return server().getGlobalRegionScheduler();
    }

    public static RegionScheduler getRegionScheduler() {
        return server().getRegionScheduler();
    }

    public static AsyncScheduler getAsyncScheduler() {
        return server().getAsyncScheduler();
    }
}
