// Stand-in for the ShadowCustomizer API: net.lorletix.customizer.api.ShadowCustomizerAPI, the service
// the "ShadowCustomizer" plug-in registers. item(String) is what ShadowQuests's ItemsBridge reflects.
package net.lorletix.customizer.api;

import java.util.Optional;

import org.bukkit.inventory.ItemStack;

/** The custom items, by id. */
public interface ShadowCustomizerAPI {

    /** A fresh copy of the custom item with this id, or empty. */
    Optional<ItemStack> item(String id);
}
