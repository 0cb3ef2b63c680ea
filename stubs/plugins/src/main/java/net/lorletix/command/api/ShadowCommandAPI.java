// Stand-in for the ShadowCommand API: net.lorletix.command.api.ShadowCommandAPI, the script engine's
// service registered by the "ShadowCommand" plug-in. Only the members ShadowQuests's CommandBridge reflects.
package net.lorletix.command.api;

import java.util.List;

import org.bukkit.command.CommandSender;

/** Conditions, scripts and text placeholders evaluated for a sender. */
public interface ShadowCommandAPI {

    /** Evaluates a condition expression for the sender. */
    boolean test(CommandSender sender, String expression);

    /** Runs script lines for the sender; false if a line failed. */
    boolean run(CommandSender sender, List<String> lines);

    /** The text with the engine's placeholders filled in for the sender. */
    String resolve(CommandSender sender, String text);
}
