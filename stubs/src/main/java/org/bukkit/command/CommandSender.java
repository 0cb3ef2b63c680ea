// Stand-in for Paper's API: org.bukkit.command.CommandSender (an Adventure Audience, as in Paper).
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

import org.bukkit.Server;

/** Something that can run commands and receive messages. */
public interface CommandSender extends Audience {

    /** Sends a plain (legacy) text message. */
    void sendMessage(String message);

    /** Sends several plain text messages. */
    default void sendMessage(String... messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    String getName();

    Server getServer();

    boolean hasPermission(String permission);

    boolean isPermissionSet(String permission);

    boolean isOp();

    void setOp(boolean op);
}
