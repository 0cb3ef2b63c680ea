// Stand-in for Paper's API: io.papermc.paper.plugin.lifecycle.event.registrar.Registrar.
package io.papermc.paper.plugin.lifecycle.event.registrar;

/** Something handed to a lifecycle handler to register things with. */
public interface Registrar {
}
