package net.lorletix.quests.core.gui;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.profile.PlayerTextures;

/**
 * Fluent builder for menu items.
 *
 * <p>Every setter returns {@code this} for chaining; {@link #build()} hands
 * out a copy of the stack.</p>
 */
public final class ItemBuilder {

    private final ItemStack stack;

    private ItemBuilder(ItemStack stack) {
        this.stack = stack;
    }

    public static ItemBuilder of(Material material) {
        // A null material becomes STONE. The amount is always 1.
        return new ItemBuilder(new ItemStack(material == null ? Material.STONE : material, 1));
    }

    public static ItemBuilder of(Material material, int amount) {
        // Only the lower bound is applied here; unlike amount(), the item's max stack size is not
        // enforced.
        return new ItemBuilder(new ItemStack(material == null ? Material.STONE : material, Math.max(1, amount)));
    }

    public static ItemBuilder copy(ItemStack source) {
        // Cloned so later edits never reach the caller's stack.
        return new ItemBuilder(source == null ? new ItemStack(Material.STONE) : source.clone());
    }

    public ItemBuilder amount(int amount) {
        // Clamped to 1..max stack size. For example, 100 on a 16-stack item gives 16.
        stack.setAmount(Math.max(1, Math.min(stack.getMaxStackSize(), amount)));
        return this;
    }

    /**
     * Sets the displayed stack size as a visual counter, clamped to 1..64
     * regardless of the item's own stack limit.
     */
    public ItemBuilder badge(int value) {
        // For example, 0 shows as 1 and 100 shows as 64.
        stack.setAmount(Math.max(1, Math.min(64, value)));
        return this;
    }

    public ItemBuilder name(Component name) {
        if (name == null) {
            return this;
        }
        // Vanilla italicises custom names; turn that off unless the component
        // sets italic itself.
        return meta(m -> m.displayName(name.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE)));
    }

    public ItemBuilder lore(List<Component> lore) {
        if (lore == null) {
            return this;
        }
        List<Component> fixed = new ArrayList<>(lore.size());
        for (Component line : lore) {
            // A null line becomes an empty line, so the line positions are kept.
            fixed.add(line == null ? Component.empty()
                    : line.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
        }
        return meta(m -> m.lore(fixed));
    }

    public ItemBuilder appendLore(List<Component> lines) {
        if (lines == null || lines.isEmpty()) {
            return this;
        }
        return meta(m -> {
            List<Component> current = m.lore();
            // Existing lore is kept and the new lines are added after it.
            List<Component> merged = current == null ? new ArrayList<>() : new ArrayList<>(current);
            for (Component line : lines) {
                merged.add(line == null ? Component.empty()
                        : line.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
            }
            m.lore(merged);
        });
    }

    /**
     * Adds the classic "enchanted" glow without showing an actual enchantment.
     */
    public ItemBuilder glow(boolean glow) {
        if (!glow) {
            return this;
        }
        return meta(m -> {
            // A Lure enchantment drives the glint; the flag hides the
            // enchantment line in the tooltip.
            m.addEnchant(Enchantment.LURE, 1, true);
            m.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        });
    }

    /** Adds a real enchantment, ignoring level restrictions. */
    public ItemBuilder enchant(Enchantment enchantment, int level) {
        if (enchantment == null || level <= 0) {
            return this;
        }
        return meta(m -> m.addEnchant(enchantment, level, true));
    }

    public ItemBuilder hideAll() {
        // Hides every flag, including enchantments, so a glow added earlier still shows no tooltip
        // line.
        return meta(m -> m.addItemFlags(ItemFlag.values()));
    }

    public ItemBuilder unbreakable(boolean unbreakable) {
        if (!unbreakable) {
            return this;
        }
        return meta(m -> m.setUnbreakable(true));
    }

    // ---------------------------------------------------------------- skulls

    public ItemBuilder skullOwner(OfflinePlayer owner) {
        if (owner == null) {
            return this;
        }
        return meta(m -> {
            if (m instanceof SkullMeta skull) {
                skull.setOwningPlayer(owner);
            }
        });
    }

    /** Resolves a name, falling back to the default skin rather than throwing. */
    public ItemBuilder skullOwner(String name) {
        if (name == null || name.isBlank()) {
            return this;
        }
        return meta(m -> {
            if (m instanceof SkullMeta skull) {
                try {
                    skull.setPlayerProfile(Bukkit.createProfile(name));
                } catch (Exception ignored) {
                    // keep the default skull
                }
            }
        });
    }

    /**
     * Applies a skin from either a texture URL or a base64 texture value whose
     * decoded JSON contains the URL. Any failure leaves the default skull in
     * place.
     */
    public ItemBuilder skullTexture(String texture) {
        if (texture == null || texture.isBlank()) {
            return this;
        }
        return meta(m -> {
            if (!(m instanceof SkullMeta skull)) {
                return;
            }
            try {
                String url = texture.trim();
                // Anything not starting with "http" is treated as base64. Both http and https URLs
                // pass.
                if (!url.startsWith("http")) {
                    // Base64 property JSON: {"textures":{"SKIN":{"url":"..."}}}
                    String decoded = new String(Base64.getDecoder().decode(url), StandardCharsets.UTF_8);
                    int start = decoded.indexOf("http");
                    int end = decoded.indexOf('"', start);
                    // With start at -1, indexOf('"', -1) searches from 0 and can still succeed, so
                    // both bounds need checking.
                    if (start < 0 || end < 0) {
                        return;
                    }
                    url = decoded.substring(start, end);
                }
                PlayerProfile profile = Bukkit.createProfile(
                        UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)), null);
                PlayerTextures textures = profile.getTextures();
                textures.setSkin(URI.create(url).toURL());
                profile.setTextures(textures);
                skull.setPlayerProfile(profile);
            } catch (Exception ignored) {
                // keep the default skull
            }
        });
    }

    // ------------------------------------------------------------- pdc / nbt

    public <T, Z> ItemBuilder data(NamespacedKey key, PersistentDataType<T, Z> type, Z value) {
        return meta(m -> m.getPersistentDataContainer().set(key, type, value));
    }

    public ItemBuilder modelData(int value) {
        // Zero and negative values leave the model data unset.
        if (value <= 0) {
            return this;
        }
        return meta(m -> m.setCustomModelData(value));
    }

    /**
     * Sets the modern item model ({@code namespace:key}); ignored where the
     * runtime does not support it.
     */
    public ItemBuilder itemModel(String key) {
        if (key == null || key.isBlank()) {
            return this;
        }
        NamespacedKey parsed = NamespacedKey.fromString(key);
        if (parsed == null) {
            return this;
        }
        return meta(m -> {
            try {
                // Throwable also catches a missing method on runtimes without item models.
                m.setItemModel(parsed);
            } catch (Throwable ignored) {
                // runtime without item models
            }
        });
    }

    public ItemBuilder color(int rgb) {
        if (rgb < 0) {
            return this;
        }
        return meta(m -> {
            if (m instanceof LeatherArmorMeta leather) {
                // Negative values were rejected above; the mask keeps only the 24 RGB bits.
                leather.setColor(Color.fromRGB(rgb & 0xFFFFFF));
            }
        });
    }

    /**
     * Sets the maximum stack size, clamped to 1..99; ignored where the runtime
     * does not support it.
     */
    public ItemBuilder maxStack(int size) {
        if (size <= 0) {
            return this;
        }
        return meta(m -> {
            try {
                // Clamped to 1..99. For example, 200 becomes 99.
                m.setMaxStackSize(Math.max(1, Math.min(99, size)));
            } catch (Throwable ignored) {
                // runtime without a configurable max stack size
            }
        });
    }

    public ItemBuilder meta(Consumer<ItemMeta> action) {
        ItemMeta meta = stack.getItemMeta();
        // Material.AIR has no meta, so every meta-based setter silently does nothing for it.
        if (meta != null) {
            action.accept(meta);
            // Bukkit's getItemMeta returns a copy, so changes only stick once it is set back.
            stack.setItemMeta(meta);
        }
        return this;
    }

    public ItemStack build() {
        // Each build returns an independent copy, so the builder can keep being edited without
        // affecting items already handed out.
        return stack.clone();
    }
}
