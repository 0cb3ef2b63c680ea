// Stand-in for Paper's API: org.bukkit.entity.Player.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;

/** A connected player. */
public interface Player extends HumanEntity, OfflinePlayer, CommandSender {

    /** Paper: the display name. */
    Component displayName();

    void displayName(Component name);

    /** Paper: the client's locale. */
    Locale locale();

    InetSocketAddress getAddress();

    void updateInventory();

    void playSound(Location location, Sound sound, float volume, float pitch);

    void playSound(Location location, String sound, float volume, float pitch);

    void giveExp(int amount);

    void giveExpLevels(int amount);

    int getLevel();

    void setLevel(int level);

    /** Progress towards the next level, 0..1. */
    float getExp();

    void setExp(float exp);

    int getTotalExperience();

    void setTotalExperience(int exp);

    int getStatistic(Statistic statistic);

    void setStatistic(Statistic statistic, int value);

    void incrementStatistic(Statistic statistic);

    void incrementStatistic(Statistic statistic, int amount);

    /** Paper: time since the player last acted. */
    Duration getIdleDuration();

    /** Runs a command line as this player (without the leading slash). */
    boolean performCommand(String command);

    /** Says a line in chat; a line starting with '/' runs a command. */
    void chat(String message);

    boolean isSprinting();

    void setSprinting(boolean sprinting);

    boolean isSneaking();

    void setSneaking(boolean sneaking);

    boolean isFlying();

    void setFlying(boolean flying);

    boolean isSwimming();

    void setSwimming(boolean swimming);

    boolean isGliding();

    void setGliding(boolean gliding);
}
