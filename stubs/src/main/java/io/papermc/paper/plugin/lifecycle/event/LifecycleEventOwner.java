// Stand-in for Paper's API: io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.configuration.PluginMeta;

/** Something that can register lifecycle handlers (a plug-in). */
public interface LifecycleEventOwner {

    PluginMeta getPluginMeta();
}
