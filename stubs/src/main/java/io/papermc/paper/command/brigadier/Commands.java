// Stand-in for Paper's API: io.papermc.paper.command.brigadier.Commands (the BasicCommand part;
// no Brigadier types).
package io.papermc.paper.command.brigadier;

import io.papermc.paper.plugin.lifecycle.event.registrar.Registrar;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/** The registrar handed to the COMMANDS lifecycle handlers. */
public interface Commands extends Registrar {

    default Set<String> register(String label, BasicCommand basicCommand) {
        return register(label, null, List.of(), basicCommand);
    }

    default Set<String> register(String label, String description, BasicCommand basicCommand) {
        return register(label, description, List.of(), basicCommand);
    }

    default Set<String> register(String label, Collection<String> aliases, BasicCommand basicCommand) {
        return register(label, null, aliases, basicCommand);
    }

    /**
     * Registers a command under its label and aliases. Returns the labels obtained: always the
     * namespaced forms ({@code plugin:label}), plus each plain label or alias that no other
     * plug-in or server command already has.
     */
    Set<String> register(String label, String description, Collection<String> aliases, BasicCommand basicCommand);
}
