package net.lorletix.quests.core.gui;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.quests.core.config.ConfigFile;
import net.lorletix.quests.core.text.MessageService;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;

/**
 * Reads a menu definition and turns it into ready items. Every value falls
 * back to the given default when the file is absent.
 */
public final class MenuLayout {

    private final ConfigFile file;
    private final MessageService messages;
    private final String root;
    private final CommandSender viewer;

    public MenuLayout(ConfigFile file, MessageService messages, String root,
            CommandSender viewer) {
        this.file = file;
        this.messages = messages;
        // The trailing dot joins root and path, e.g. "menu" and "title" give "menu.title". A null
        // or blank root reads from the top level.
        this.root = root == null || root.isBlank() ? "" : root + ".";
        this.viewer = viewer;
    }

    public boolean present() {
        return file != null;
    }

    public ConfigFile file() {
        return file;
    }

    public String string(String path, String def) {
        return file == null ? def : file.getString(root + path, def);
    }

    public Component component(String path, String def, Object... placeholders) {
        // The default text goes through the same menuText rendering as configured text.
        return messages.menuText(viewer, string(path, def), placeholders);
    }

    public int slot(String path, int def) {
        // Used for any integer setting, including rows and model data.
        return file == null ? def : file.getInt(root + path, def);
    }

    /** Parses a slot list via {@link Slots#parse}; falls back to {@code def} when blank or empty. */
    public int[] slots(String path, int[] def) {
        String raw = string(path, null);
        if (raw == null || raw.isBlank()) {
            return def;
        }
        int[] parsed = Slots.parse(raw);
        // A value that parses to no slots also falls back to def.
        return parsed.length == 0 ? def : parsed;
    }

    public int rows(String path, int def) {
        int value = slot(path, def);
        // Clamped to 1..6 rows. For example, 0 gives 1 and 9 gives 6.
        return Math.max(1, Math.min(6, value));
    }

    public Material material(String path, Material def) {
        return file == null ? def : file.getMaterial(root + path, def);
    }

    public boolean bool(String path, boolean def) {
        return file == null ? def : file.getBool(root + path, def);
    }

    public List<Component> lore(String path, Object... placeholders) {
        List<Component> result = new ArrayList<>();
        if (file == null) {
            // Unlike the other accessors, lore has no default and is empty without a file.
            return result;
        }
        for (String line : file.getStringList(root + path)) {
            result.add(messages.menuText(viewer, line, placeholders));
        }
        return result;
    }

    /**
     * Materialises a configured icon: material, skin texture, glow and lore all
     * come from the definition file, so a server can re-skin a menu by editing
     * YAML rather than by changing the code.
     */
    public ItemStack icon(String path, Material defMaterial, String defName, Object... placeholders) {
        ItemBuilder builder = ItemBuilder.of(material(path + ".material", defMaterial))
                .name(component(path + ".name", defName, placeholders))
                .glow(bool(path + ".glow", false))
                .hideAll();
        String texture = string(path + ".texture", null);
        if (texture != null) {
            // Only skulls take the texture; other materials ignore it.
            builder.skullTexture(texture);
        }
        String model = string(path + ".item-model", null);
        if (model != null) {
            builder.itemModel(model);
        }
        int modelData = slot(path + ".model-data", 0);
        // 0 or less means no custom model data.
        if (modelData > 0) {
            builder.modelData(modelData);
        }
        List<Component> lore = lore(path + ".lore", placeholders);
        // Empty configured lore leaves the item with no lore rather than setting an empty list.
        if (!lore.isEmpty()) {
            builder.lore(lore);
        }
        return builder.build();
    }

    /** The decorative filler pane. */
    public ItemStack filler(Material def) {
        Material material = material("filler.material", def);
        return ItemBuilder.of(material)
                .name(messages.menuText(viewer, string("filler.name", " ")))
                .hideAll()
                .build();
    }

}
