/*
 * Turns an item id from quest configuration into an ItemStack by calling, through reflection,
 * whichever custom-item plugins are loaded, so none of them is needed at compile time. detect
 * fills the list of running plugins that status and available report. item parses an optional
 * owner prefix, routes the id to one resolver or tries several in turn, clamps the amount and logs
 * each unresolved id once. Each resolver returns a cloned stack or null, and turns any reflective
 * failure into "not found".
 */
package net.lorletix.quests.integration;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.lorletix.quests.QuestsCore;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/** Resolves items from whichever custom-item plugin is around, prefixed or bare. */
public final class ItemsBridge {

    private final QuestsCore core;
    /**
     * Names of running item plugins, in the order detect checks them; item only uses them in its
     * warning text, never to pick a resolver.
     */
    private final List<String> found = new ArrayList<>();
    /** IDs already reported, so one typo does not spam the console. */
    private final Set<String> warned = new HashSet<>();

    public ItemsBridge(QuestsCore core) {
        this.core = core;
    }

    public void detect() {
        // Cleared first so a repeated detect does not list a plugin twice.
        found.clear();
        for (String name : new String[]{
                "ShadowCustomizer", "Oraxen", "Nexo", "ItemsAdder", "MMOItems", "ExecutableItems", "HeadDatabase"}) {
            if (SuiteBridge.running(Bukkit.getPluginManager().getPlugin(name))) found.add(name);
        }
    }

    public String status() {
        return found.isEmpty() ? "none" : String.join(", ", found);
    }

    public boolean available() {
        return !found.isEmpty();
    }

    /**
     * Resolve "plugin:id" or a bare id against every installed provider.
     * Returns null when nothing knows the item — the caller keeps its fallback.
     */
    public ItemStack item(String id, int amount) {
        if (id == null || id.isBlank()) return null;
        // Only a colon after the first character splits the id: "oraxen:ruby" gives owner "oraxen"
        // and name "ruby", while ":ruby" or "ruby" keeps the whole string as the name with an
        // empty owner.
        int colon = id.indexOf(':');
        String owner = colon > 0 ? id.substring(0, colon).toLowerCase(Locale.ROOT) : "";
        String name = colon > 0 ? id.substring(colon + 1) : id;
        // An owner that matches no case, such as "minecraft:stone", falls to the default with the
        // prefix dropped, so only "stone" is searched.
        ItemStack stack = switch (owner) {
            case "oraxen" -> oraxen(name);
            case "nexo" -> nexo(name);
            case "itemsadder", "ia" -> itemsAdder(name);
            case "mmoitems", "mmo" -> mmoItems(name);
            case "shadow", "shadowcustomizer", "customizer" -> customizer(name);
            default -> firstThatKnows(name);
        };
        if (stack == null) {
            // Keyed by the full id as written, so "ruby" and "oraxen:ruby" each warn once, and a
            // later success never removes the entry.
            if (warned.add(id)) {
                core.logger().warning("[item] the item '" + id + "' was not recognised by any installed plugin: "
                        + "the fallback material is delivered instead. Plugins found: " + status() + ".");
            }
            return null;
        }
        // Clamped to 1..max stack size: with a max of 64, an amount of 100 becomes 64 and 0 or -3
        // becomes 1. The stack is a clone, so this leaves the provider's item untouched.
        stack.setAmount(Math.max(1, Math.min(stack.getMaxStackSize(), amount)));
        return stack;
    }

    /**
     * Tries a bare name in a fixed order and keeps the first non-null stack; MMOItems is reached
     * only through an explicit mmoitems: or mmo: prefix.
     */
    private ItemStack firstThatKnows(String name) {
        ItemStack stack = customizer(name);
        if (stack == null) stack = oraxen(name);
        if (stack == null) stack = nexo(name);
        if (stack == null) stack = itemsAdder(name);
        return stack;
    }

    /** Resolved reflectively, like every other direct call into a sibling suite plugin:
     *  the core must still load when the plugin is absent. */
    private ItemStack customizer(String name) {
        try {
            Plugin plugin = Bukkit.getPluginManager().getPlugin("ShadowCustomizer");
            if (plugin == null || !plugin.isEnabled()) return null;
            // The API class is looked up through the plugin's own class loader, without
            // initialising it.
            ClassLoader loader = plugin.getClass().getClassLoader();
            Class<?> api = Class.forName("net.lorletix.customizer.api.ShadowCustomizerAPI", false, loader);
            RegisteredServiceProvider<?> reg = Bukkit.getServicesManager().getRegistration(api);
            if (reg == null || reg.getProvider() == null) return null;
            Object provider = reg.getProvider();
            Method method = api.getMethod("item", String.class);
            Object result = method.invoke(provider, name);
            // The method may answer with an Optional or with the stack itself; both are reduced to
            // a stack or null.
            if (result instanceof Optional<?> opt) result = opt.orElse(null);
            return result instanceof ItemStack it ? it.clone() : null;
        } catch (Throwable absent) { // NOSONAR
            return null;
        }
    }

    private ItemStack oraxen(String name) {
        try {
            // The one-argument forName resolves through this class's loader, so the lookup throws,
            // and the method returns null, when that loader cannot see the class.
            Class<?> api = Class.forName("io.th0rgal.oraxen.api.OraxenItems");
            Object builder = api.getMethod("getItemById", String.class).invoke(null, name);
            if (builder == null) return null;
            Object built = builder.getClass().getMethod("build").invoke(builder);
            return built instanceof ItemStack it ? it.clone() : null;
        } catch (Throwable absent) { // NOSONAR
            return null;
        }
    }

    private ItemStack nexo(String name) {
        try {
            Class<?> api = Class.forName("com.nexomc.nexo.api.NexoItems");
            Object builder = api.getMethod("itemFromId", String.class).invoke(null, name);
            if (builder == null) return null;
            Object built = builder.getClass().getMethod("build").invoke(builder);
            return built instanceof ItemStack it ? it.clone() : null;
        } catch (Throwable absent) { // NOSONAR
            return null;
        }
    }

    private ItemStack itemsAdder(String name) {
        try {
            // getInstance is static and returns null for an unknown id; getItemStack is then
            // called on that instance.
            Class<?> stack = Class.forName("dev.lone.itemsadder.api.CustomStack");
            Object custom = stack.getMethod("getInstance", String.class).invoke(null, name);
            if (custom == null) return null;
            Object built = stack.getMethod("getItemStack").invoke(custom);
            return built instanceof ItemStack it ? it.clone() : null;
        } catch (Throwable absent) { // NOSONAR
            return null;
        }
    }

    /** MMOItems ids are "type.id". */
    private ItemStack mmoItems(String name) {
        try {
            // Splits on the first dot: "SWORD.CUTLASS" gives type "SWORD" and id "CUTLASS",
            // "A.B.C" gives "A" and "B.C", and "sword" or ".x" returns null.
            int dot = name.indexOf('.');
            if (dot <= 0) return null;
            String type = name.substring(0, dot);
            String id = name.substring(dot + 1);
            Class<?> mmo = Class.forName("net.Indyuce.mmoitems.MMOItems");
            Object plugin = mmo.getField("plugin").get(null);
            Class<?> typeClass = Class.forName("net.Indyuce.mmoitems.api.Type");
            Object resolved = typeClass.getMethod("get", String.class).invoke(null, type);
            if (resolved == null) return null;
            Object built = plugin.getClass().getMethod("getItem", typeClass, String.class)
                    .invoke(plugin, resolved, id);
            return built instanceof ItemStack it ? it.clone() : null;
        } catch (Throwable absent) { // NOSONAR
            return null;
        }
    }
}
