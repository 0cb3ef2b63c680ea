// Stand-in for the server's implementation of Paper's API.
package standin.item;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Plain item meta (damageable, as every meta is in Bukkit); {@link StandInSkullMeta},
 * {@link StandInLeatherArmorMeta} and {@link StandInFireworkMeta} add the data of their item
 * kinds. Also holds the binary form of the meta used by {@code ItemStack.serializeAsBytes}.
 */
public class StandInItemMeta implements Damageable {

    static final int KIND_PLAIN = 0;
    static final int KIND_SKULL = 1;
    static final int KIND_LEATHER = 2;
    static final int KIND_FIREWORK = 3;

    private Component displayName;
    private List<Component> lore;
    private final Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private final EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean unbreakable;
    private Integer customModelData;
    private NamespacedKey itemModel;
    private Integer maxStackSize;
    private int damage;
    private StandInDataContainer data = new StandInDataContainer();

    public StandInItemMeta() {
    }

    /** Copies the data every meta shares. */
    protected StandInItemMeta(StandInItemMeta from) {
        if (from != null) {
            displayName = from.displayName;
            lore = from.lore == null ? null : new ArrayList<>(from.lore);
            enchants.putAll(from.enchants);
            flags.addAll(from.flags);
            unbreakable = from.unbreakable;
            customModelData = from.customModelData;
            itemModel = from.itemModel;
            maxStackSize = from.maxStackSize;
            damage = from.damage;
            data = from.data.copy();
        }
    }

    /** An independent copy of the same kind. */
    public StandInItemMeta copy() {
        return new StandInItemMeta(this);
    }

    /**
     * The meta a stack of {@code type} carries: a copy of {@code from} when it already has the
     * right kind, otherwise a new meta of the right kind keeping the shared data of {@code from}
     * (which may be null). Null for air.
     */
    public static StandInItemMeta forType(Material type, StandInItemMeta from) {
        if (type == null || type.isAir()) {
            return null;
        }
        int kind = kindOf(type);
        if (from != null && from.kind() == kind) {
            return from.copy();
        }
        return switch (kind) {
            case KIND_SKULL -> new StandInSkullMeta(from);
            case KIND_LEATHER -> new StandInLeatherArmorMeta(from);
            case KIND_FIREWORK -> new StandInFireworkMeta(from);
            default -> new StandInItemMeta(from);
        };
    }

    private static int kindOf(Material type) {
        String name = type.name();
        if (name.endsWith("_HEAD") || name.endsWith("_SKULL")) {
            return KIND_SKULL;
        }
        if (type == Material.LEATHER_HELMET || type == Material.LEATHER_CHESTPLATE
                || type == Material.LEATHER_LEGGINGS || type == Material.LEATHER_BOOTS
                || type == Material.LEATHER_HORSE_ARMOR) {
            return KIND_LEATHER;
        }
        // Every other material gets plain meta here, whereas Paper gives many more items their own
        // meta, such as PotionMeta for potions, BookMeta for written books and FireworkEffectMeta
        // for firework stars.
        return type == Material.FIREWORK_ROCKET ? KIND_FIREWORK : KIND_PLAIN;
    }

    /** The kind tag of this class, written into the binary form. */
    int kind() {
        return KIND_PLAIN;
    }

    /** True when nothing is set (a stack with such meta counts as having none). */
    public boolean isEmpty() {
        return displayName == null && lore == null && enchants.isEmpty() && flags.isEmpty() && !unbreakable
                && customModelData == null && itemModel == null && maxStackSize == null && damage == 0
                && data.isEmpty();
    }

    // ---------------------------------------------------------------- name and lore

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    @Override
    public boolean hasLore() {
        return lore != null;
    }

    @Override
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void lore(List<? extends Component> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    // ---------------------------------------------------------------- enchantments and flags

    @Override
    public boolean hasEnchant(Enchantment enchantment) {
        return enchants.containsKey(enchantment);
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(enchants));
    }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        if (enchantment == null) {
            throw new IllegalArgumentException("Enchantment cannot be null");
        }
        if (!ignoreLevelRestriction && (level < enchantment.getStartLevel() || level > enchantment.getMaxLevel())) {
            return false;
        }
        Integer old = enchants.put(enchantment, level);
        return old == null || old != level;
    }

    @Override
    public boolean removeEnchant(Enchantment enchantment) {
        return enchants.remove(enchantment) != null;
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        Collections.addAll(flags, itemFlags);
    }

    @Override
    public boolean hasItemFlag(ItemFlag flag) {
        return flags.contains(flag);
    }

    @Override
    public Set<ItemFlag> getItemFlags() {
        return Collections.unmodifiableSet(EnumSet.copyOf(flags));
    }

    // ---------------------------------------------------------------- other data

    @Override
    public boolean isUnbreakable() {
        return unbreakable;
    }

    @Override
    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    @Override
    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    @Override
    public int getCustomModelData() {
        if (customModelData == null) {
            throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!");
        }
        return customModelData;
    }

    @Override
    public void setCustomModelData(Integer data) {
        this.customModelData = data;
    }

    @Override
    public boolean hasItemModel() {
        return itemModel != null;
    }

    @Override
    public NamespacedKey getItemModel() {
        return itemModel;
    }

    @Override
    public void setItemModel(NamespacedKey itemModel) {
        this.itemModel = itemModel;
    }

    @Override
    public boolean hasMaxStackSize() {
        return maxStackSize != null;
    }

    @Override
    public int getMaxStackSize() {
        if (maxStackSize == null) {
            throw new IllegalStateException("We don't have max_stack_size! Check hasMaxStackSize first!");
        }
        return maxStackSize;
    }

    @Override
    public void setMaxStackSize(Integer max) {
        if (max != null && (max < 1 || max > 99)) {
            throw new IllegalArgumentException("Max stack size must be between 1 and 99, got " + max);
        }
        this.maxStackSize = max;
    }

    @Override
    public boolean hasDamage() {
        return damage > 0;
    }

    @Override
    public int getDamage() {
        return damage;
    }

    @Override
    public void setDamage(int damage) {
        this.damage = Math.max(0, damage);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    // ---------------------------------------------------------------- binary form

    /** Writes the kind tag, the shared data, then the data of the kind. */
    public final void write(DataOutputStream out) throws IOException {
        // This layout belongs to this stub alone and has nothing in common with the compressed NBT
        // that Paper's serializeAsBytes produces, so bytes from a real server cannot be read here,
        // nor the reverse.
        out.writeByte(kind());
        writeComponent(out, displayName);
        out.writeInt(lore == null ? -1 : lore.size());
        if (lore != null) {
            for (Component line : lore) {
                writeComponent(out, line);
            }
        }
        out.writeInt(enchants.size());
        for (Map.Entry<Enchantment, Integer> entry : enchants.entrySet()) {
            out.writeUTF(entry.getKey().getKey().asString());
            out.writeInt(entry.getValue());
        }
        out.writeInt(flags.size());
        for (ItemFlag flag : flags) {
            out.writeUTF(flag.name());
        }
        out.writeBoolean(unbreakable);
        writeNullableInt(out, customModelData);
        writeNullableString(out, itemModel == null ? null : itemModel.asString());
        writeNullableInt(out, maxStackSize);
        out.writeInt(damage);
        data.write(out);
        writeExtra(out);
    }

    /** Reads what {@link #write} wrote. Unknown enchantments and flags are skipped. */
    public static StandInItemMeta read(DataInputStream in) throws IOException {
        int kind = in.readByte();
        StandInItemMeta meta = switch (kind) {
            case KIND_PLAIN -> new StandInItemMeta();
            case KIND_SKULL -> new StandInSkullMeta(null);
            case KIND_LEATHER -> new StandInLeatherArmorMeta(null);
            case KIND_FIREWORK -> new StandInFireworkMeta(null);
            default -> throw new IOException("Unknown meta kind " + kind);
        };
        meta.displayName = readComponent(in);
        int lines = in.readInt();
        if (lines >= 0) {
            meta.lore = new ArrayList<>(lines);
            for (int i = 0; i < lines; i++) {
                meta.lore.add(readComponent(in));
            }
        }
        int enchantCount = in.readInt();
        for (int i = 0; i < enchantCount; i++) {
            NamespacedKey key = NamespacedKey.fromString(in.readUTF());
            int level = in.readInt();
            Enchantment enchantment = key == null ? null : Registry.ENCHANTMENT.get(key);
            if (enchantment != null) {
                meta.enchants.put(enchantment, level);
            }
        }
        int flagCount = in.readInt();
        for (int i = 0; i < flagCount; i++) {
            String flag = in.readUTF();
            for (ItemFlag known : ItemFlag.values()) {
                if (known.name().equals(flag)) {
                    meta.flags.add(known);
                }
            }
        }
        meta.unbreakable = in.readBoolean();
        meta.customModelData = readNullableInt(in);
        String model = readNullableString(in);
        meta.itemModel = model == null ? null : NamespacedKey.fromString(model);
        meta.maxStackSize = readNullableInt(in);
        meta.damage = in.readInt();
        meta.data.read(in);
        meta.readExtra(in);
        return meta;
    }

    /** Writes the data of this kind; plain meta has none. */
    void writeExtra(DataOutputStream out) throws IOException {
    }

    /** Reads the data of this kind; plain meta has none. */
    void readExtra(DataInputStream in) throws IOException {
    }

    static void writeComponent(DataOutputStream out, Component component) throws IOException {
        writeNullableString(out, component == null ? null : MiniMessage.miniMessage().serialize(component));
    }

    static Component readComponent(DataInputStream in) throws IOException {
        String text = readNullableString(in);
        return text == null ? null : MiniMessage.miniMessage().deserialize(text);
    }

    static void writeNullableString(DataOutputStream out, String value) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) {
            out.writeUTF(value);
        }
    }

    static String readNullableString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    static void writeNullableInt(DataOutputStream out, Integer value) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) {
            out.writeInt(value);
        }
    }

    static Integer readNullableInt(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readInt() : null;
    }

    // ---------------------------------------------------------------- identity

    @Override
    public boolean equals(Object other) {
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        StandInItemMeta that = (StandInItemMeta) other;
        return unbreakable == that.unbreakable && Objects.equals(displayName, that.displayName)
                && Objects.equals(lore, that.lore) && enchants.equals(that.enchants) && flags.equals(that.flags)
                && Objects.equals(customModelData, that.customModelData) && Objects.equals(itemModel, that.itemModel)
                && Objects.equals(maxStackSize, that.maxStackSize) && damage == that.damage && data.equals(that.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), displayName, lore, enchants, flags, unbreakable, customModelData, itemModel,
                maxStackSize, damage, data);
    }

    @Override
    public String toString() {
        // This summary is not what CraftBukkit's meta prints, which is the meta type followed by
        // its serialized map, so text compared against a real server's output will not match.
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('{');
        if (displayName != null) {
            sb.append("name=").append(MiniMessage.miniMessage().serialize(displayName)).append(", ");
        }
        if (lore != null) {
            sb.append("lore=").append(lore.size()).append(" lines, ");
        }
        if (!enchants.isEmpty()) {
            sb.append("enchants=").append(enchants).append(", ");
        }
        if (!flags.isEmpty()) {
            sb.append("flags=").append(flags).append(", ");
        }
        if (unbreakable) {
            sb.append("unbreakable, ");
        }
        if (customModelData != null) {
            sb.append("model-data=").append(customModelData).append(", ");
        }
        if (itemModel != null) {
            sb.append("item-model=").append(itemModel).append(", ");
        }
        if (maxStackSize != null) {
            sb.append("max-stack=").append(maxStackSize).append(", ");
        }
        if (damage > 0) {
            sb.append("damage=").append(damage).append(", ");
        }
        if (!data.isEmpty()) {
            sb.append("data=").append(data).append(", ");
        }
        if (sb.charAt(sb.length() - 1) == ' ') {
            sb.setLength(sb.length() - 2);
        }
        return sb.append('}').toString();
    }
}
