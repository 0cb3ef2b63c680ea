/*
 * Describes a reward item read from config, given either as a short "<id> [amount]" string or as a
 * section of named keys, and turns it into an ItemStack or back into YAML. Ids with a namespace
 * other than minecraft are kept as customId and resolved through core.items() at build time. The
 * material and the other fields give the item built when that lookup returns null. toYaml writes
 * the short string when only material and amount are set, and otherwise a map using the keys the
 * section parser reads, so its output can be fed back to parse.
 */
package net.lorletix.quests.core.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.core.gui.ItemBuilder;
import net.lorletix.quests.core.text.NumberUtil;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

public final class ItemSpec {
    private final String customId;
    private final Material material;
    private final int amount;
    private final String name;
    /**
     * Never null, because the constructor substitutes empty collections; build and toYaml can
     * therefore test isEmpty directly.
     */
    private final List<String> lore;
    private final Map<String, Integer> enchants;
    private final String texture;
    private final String itemModel;
    /**
     * 0 means no model data; only positive values are applied or saved.
     */
    private final int modelData;
    private final boolean unbreakable;
    private final boolean glow;

    private ItemSpec(String customId, Material material, int amount, String name,
        List<String> lore, Map<String, Integer> enchants, String texture, String itemModel, int modelData,
        boolean unbreakable, boolean glow) {
        this.customId = customId;
        this.material = material;
        this.amount = amount;
        this.name = name;
        this.lore = lore == null ? List.of() : lore;
        this.enchants = enchants == null ? Map.of() : enchants;
        this.texture = texture;
        this.itemModel = itemModel;
        this.modelData = modelData;
        this.unbreakable = unbreakable;
        this.glow = glow;
    }

    public static ItemSpec parse(QuestsCore core, String raw, String describe) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        // The first word is the item id. An optional second word is the amount, read by
        // NumberUtil.parseAmount and clamped to 1..6400; an unreadable amount leaves 1.
        String[] parts = raw.trim().split("\\s+");
        String id = parts[0];
        int amount = 1;
        if (parts.length > 1) {
            Long parsed = NumberUtil.parseAmount(parts[1], null);
            if (parsed != null) {
                amount = (int) Math.max(1, Math.min(64 * 100, parsed));
            }
        }
        // A colon after the first character, with a namespace other than minecraft, marks another
        // plugin's item. It is kept as customId, with PAPER as the material built if that item
        // cannot be resolved.
        if (id.indexOf(':') > 0 && !id.toLowerCase(Locale.ROOT).startsWith("minecraft:")) {
            return new ItemSpec(id, Material.PAPER, amount, null, List.of(), Map.of(),
                null, null, 0, false, false);
        }
        // A name that matches no material logs a warning that includes describe and yields null.
        Material material = Material.matchMaterial(id);
        if (material == null) {
            core.logger().warning("[reward] " + describe + ": '" + id
                + "' is neither a material nor another plugin's item.");
            return null;
        }
        return new ItemSpec(null, material, amount, null, List.of(), Map.of(),
            null, null, 0, false, false);
    }

    public static ItemSpec parse(QuestsCore core, ConfigurationSection section, String describe) {
        if (section == null) {
            return null;
        }
        String custom = section.getString("id");
        // An id without a namespace is ignored, leaving the material to decide the item.
        if (custom != null && custom.indexOf(':') < 0) {
            custom = null;
        }
        Material material = Material.PAPER;
        // The material key takes precedence over type.
        String materialName = section.getString("material", section.getString("type"));
        if (materialName != null) {
            Material found = Material.matchMaterial(materialName.trim());
            if (found != null) {
                material = found;
            } else if (materialName.indexOf(':') > 0) {
                custom = materialName;
            } else {
                core.logger().warning("[reward] " + describe + ": unknown material '"
                    + materialName + "', using PAPER.");
            }
        }
        Map<String, Integer> enchants = new LinkedHashMap<>();
        // Enchants may be a map of name to level, where levels below 1 are raised to 1, or a list
        // of "name:level" strings.
        ConfigurationSection enchantSection = section.getConfigurationSection("enchants");
        if (enchantSection != null) {
            for (String key : enchantSection.getKeys(false)) {
                enchants.put(key.toLowerCase(Locale.ROOT),
                    Math.max(1, enchantSection.getInt(key, 1)));
            }
        } else {
            for (String line : section.getStringList("enchants")) {
                // The last colon splits level from name, so namespaced names work.
                // "minecraft:sharpness:3" gives minecraft:sharpness at 3, and "sharpness" gives
                // level 1. "minecraft:sharpness" fails to read its tail as a number, so the whole
                // line is stored at level 1.
                int colon = line.lastIndexOf(':');
                if (colon <= 0) {
                    enchants.put(line.trim().toLowerCase(Locale.ROOT), 1);
                    continue;
                }
                try {
                    enchants.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                        Integer.parseInt(line.substring(colon + 1).trim()));
                } catch (NumberFormatException notANumber) {
                    enchants.put(line.trim().toLowerCase(Locale.ROOT), 1);
                }
            }
        }
        // Section amounts are only raised to at least 1, with no upper clamp as in the string
        // form.
        return new ItemSpec(custom, material, Math.max(1, section.getInt("amount", 1)),
            section.getString("name"), section.getStringList("lore"), enchants,
            section.getString("texture"), section.getString("item-model"), section.getInt("model-data", 0),
            section.getBoolean("unbreakable", false), section.getBoolean("glow", false));
    }

    public static ItemSpec parseAny(QuestsCore core, ConfigurationSection parent,
        String path, String describe) {
        if (parent == null) {
            return null;
        }
        // A nested section is read with the full key set; any other value is read as the short
        // string form.
        if (parent.isConfigurationSection(path)) {
            return parse(core, parent.getConfigurationSection(path), describe);
        }
        String raw = parent.getString(path);
        return raw == null ? null : parse(core, raw, describe);
    }

    public static ItemSpec of(ItemStack stack) {
        if (stack == null) {
            return null;
        }
        // Captures only type and amount; name, lore, enchantments and other meta on the stack are
        // not kept.
        return new ItemSpec(null, stack.getType(), stack.getAmount(), null,
            List.of(), Map.of(), null, null, 0, false, false);
    }

    public ItemStack build(QuestsCore core) {
        // A custom item from core.items() is returned as-is. If that returns null, the build falls
        // through to the material along with the spec's own name, lore and other settings.
        if (customId != null) {
            ItemStack custom = core.items().item(customId, amount);
            if (custom != null) {
                return custom;
            }
        }
        ItemBuilder builder = ItemBuilder.of(material, amount);
        if (name != null) {
            builder.name(component(core, name));
        }
        if (!lore.isEmpty()) {
            List<Component> lines = new ArrayList<>(lore.size());
            for (String line : lore) {
                lines.add(component(core, line));
            }
            builder.lore(lines);
        }
        for (Map.Entry<String, Integer> entry : enchants.entrySet()) {
            // Names that do not resolve to a registered enchantment are skipped, so they do not
            // stop the build.
            Enchantment enchantment = enchantmentOf(entry.getKey());
            if (enchantment != null) {
                builder.enchant(enchantment, entry.getValue());
            }
        }
        if (texture != null) {
            builder.skullTexture(texture);
        }
        if (itemModel != null) {
            builder.itemModel(itemModel);
        }
        if (modelData > 0) {
            builder.modelData(modelData);
        }
        if (unbreakable) {
            builder.unbreakable(true);
        }
        if (glow) {
            builder.glow(true);
        }
        return builder.build();
    }

    private static Component component(QuestsCore core, String raw) {
        // Name and lore text is read by the same message parser the plugin uses for its messages.
        return core.messages().parse(raw);
    }

    @SuppressWarnings("deprecation")
    private static Enchantment enchantmentOf(String name) {
        // Spaces become underscores and a bare name gets the minecraft namespace, so "Fire Aspect"
        // looks up minecraft:fire_aspect. An unparseable key or a failed lookup returns null.
        String cleaned = name.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        NamespacedKey key = NamespacedKey.fromString(cleaned.contains(":") ? cleaned : "minecraft:" + cleaned);
        if (key == null) {
            return null;
        }
        try {
            return Registry.ENCHANTMENT.get(key);
        } catch (Exception unknown) {
            return null;
        }
    }

    public String customId() {
        return customId;
    }

    public Material material() {
        return material;
    }

    public int amount() {
        return amount;
    }

    public String displayName() {
        return name;
    }

    public Object toYaml() {
        // When only material and amount are set, it writes the short form, such as "DIAMOND 5", or
        // just "DIAMOND" for a single item.
        if (customId == null && name == null && lore.isEmpty() && enchants.isEmpty()
            && texture == null && itemModel == null && modelData == 0 && !unbreakable && !glow) {
            return material.name() + (amount > 1 ? " " + amount : "");
        }
        Map<String, Object> map = new LinkedHashMap<>();
        if (customId != null) {
            map.put("id", customId);
        }
        // The material is written even when a custom id is present, so the item built without that
        // id survives a reload.
        map.put("material", material.name());
        if (amount > 1) {
            map.put("amount", amount);
        }
        if (name != null) {
            map.put("name", name);
        }
        if (!lore.isEmpty()) {
            map.put("lore", lore);
        }
        if (!enchants.isEmpty()) {
            map.put("enchants", enchants);
        }
        if (texture != null) {
            map.put("texture", texture);
        }
        if (itemModel != null) {
            map.put("item-model", itemModel);
        }
        if (modelData > 0) {
            map.put("model-data", modelData);
        }
        if (unbreakable) {
            map.put("unbreakable", true);
        }
        if (glow) {
            map.put("glow", true);
        }
        return map;
    }
}
