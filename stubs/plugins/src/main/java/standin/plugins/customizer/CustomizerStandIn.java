// Stand-in for the ShadowCustomizer plug-in: the plug-in named "ShadowCustomizer" registering an
// in-memory net.lorletix.customizer.api.ShadowCustomizerAPI (custom items by id) and tagging custom
// mobs the way ShadowQuests reads them (entity data "shadowcustomizer:mob_id").
package standin.plugins.customizer;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.lorletix.customizer.api.ShadowCustomizerAPI;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import standin.plugins.common.StandInCommand;

/** Item ids are case-insensitive. Command: {@code /customizer define <id> <material> [display name]}. */
public final class CustomizerStandIn extends JavaPlugin implements ShadowCustomizerAPI {

    /** The entity data key naming a custom mob. */
    public static final NamespacedKey MOB_ID = new NamespacedKey("shadowcustomizer", "mob_id");

    private final Map<String, ItemStack> items = new ConcurrentHashMap<>();

    @Override
    public Optional<ItemStack> item(String id) {
        ItemStack item = id == null ? null : items.get(id.toLowerCase(Locale.ROOT));
        return Optional.ofNullable(item == null ? null : item.clone());
    }

    /** Stand-in: defines (or replaces) the custom item with this id. */
    public void define(String id, ItemStack item) {
        items.put(id.toLowerCase(Locale.ROOT), item.clone());
    }

    /** Stand-in: makes the entity a custom mob with this id. */
    public void markMob(Entity entity, String mobId) {
        entity.getPersistentDataContainer().set(MOB_ID, PersistentDataType.STRING, mobId);
    }

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(ShadowCustomizerAPI.class, this, this, ServicePriority.Normal);
        StandInCommand.register(this, "customizer", "Stand-in ShadowCustomizer: custom items",
                new StandInCommand("/customizer define <id> <material> [display name]", "define") {
                    @Override
                    protected void run(CommandSender sender, String[] args) {
                        if (!action(args, 3).equals("define")) {
                            throw usage();
                        }
                        Material material = Material.matchMaterial(args[2]);
                        if (material == null) {
                            throw new IllegalArgumentException("Unknown material: " + args[2]);
                        }
                        ItemStack item = new ItemStack(material);
                        if (args.length > 3) {
                            ItemMeta meta = item.getItemMeta();
                            meta.displayName(Component.text(rest(args, 3)));
                            item.setItemMeta(meta);
                        }
                        define(args[1], item);
                        sender.sendMessage("Defined " + args[1] + " as " + item);
                    }
                });
    }
}
