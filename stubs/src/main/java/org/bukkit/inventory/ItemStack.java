// Stand-in for Paper's API: only the members the plug-in uses.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

import standin.item.StandInItemMeta;

/** A stack of items: type, amount and optional meta. */
public class ItemStack implements Cloneable {

    /** Leading bytes of the binary form ("SIS" and a format version). */
    private static final int MAGIC = 0x53495301;

    private Material type;
    private int amount;
    /** Null while the stack has no meta data. */
    private StandInItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        if (type == null) {
            throw new IllegalArgumentException("Material cannot be null");
        }
        this.type = type;
        this.amount = amount;
    }

    /** An empty stack (air, amount 0). */
    public static ItemStack empty() {
        return new ItemStack(Material.AIR, 0);
    }

    public Material getType() {
        return type;
    }

    /** Changes the type; the meta is converted to the new type's kind (dropped for air). */
    public void setType(Material type) {
        if (type == null) {
            throw new IllegalArgumentException("Material cannot be null");
        }
        this.type = type;
        if (meta != null) {
            meta = StandInItemMeta.forType(type, meta);
        }
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** True for air or an amount of 0 or less. */
    public boolean isEmpty() {
        return type.isAir() || amount <= 0;
    }

    /** The meta's max stack size when set, else the type's. */
    public int getMaxStackSize() {
        if (meta != null && meta.hasMaxStackSize()) {
            return meta.getMaxStackSize();
        }
        return type.getMaxStackSize();
    }

    /** A copy of the meta, typed for the material (SkullMeta, LeatherArmorMeta...); null for air. */
    public ItemMeta getItemMeta() {
        return StandInItemMeta.forType(type, meta);
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    /**
     * Stores a copy of the meta; null removes it.
     *
     * @return false when the stack is air and cannot hold meta
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        if (!(itemMeta instanceof StandInItemMeta given)) {
            throw new IllegalArgumentException("Unknown meta class " + itemMeta.getClass().getName());
        }
        StandInItemMeta typed = StandInItemMeta.forType(type, given);
        meta = typed == null || typed.isEmpty() ? null : typed;
        return typed != null;
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? Map.of() : meta.getEnchants();
    }

    /** Adds an enchantment at any level. */
    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        StandInItemMeta edited = StandInItemMeta.forType(type, meta);
        if (edited == null) {
            throw new IllegalArgumentException("Air cannot be enchanted");
        }
        edited.addEnchant(enchantment, level, true);
        meta = edited;
    }

    /** Adds each enchantment at any level. */
    public void addUnsafeEnchantments(Map<Enchantment, Integer> enchantments) {
        for (Map.Entry<Enchantment, Integer> entry : enchantments.entrySet()) {
            addUnsafeEnchantment(entry.getKey(), entry.getValue());
        }
    }

    /** Same type and meta, whatever the amounts. */
    public boolean isSimilar(ItemStack other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        return type == other.type && Objects.equals(normalMeta(), other.normalMeta());
    }

    private StandInItemMeta normalMeta() {
        return meta == null || meta.isEmpty() ? null : meta;
    }

    /** The stack in the stand-in's binary form (the meta's texts as MiniMessage). */
    public byte[] serializeAsBytes() {
        if (isEmpty()) {
            throw new IllegalArgumentException("Cannot serialize an empty ItemStack");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            out.writeUTF(type.name());
            out.writeInt(amount);
            StandInItemMeta stored = normalMeta();
            out.writeBoolean(stored != null);
            if (stored != null) {
                stored.write(out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Reads a stack written by {@link #serializeAsBytes()}.
     *
     * @throws IllegalArgumentException when the bytes are not such a stack
     */
    public static ItemStack deserializeBytes(byte[] bytes) {
        if (bytes == null) {
            throw new IllegalArgumentException("bytes cannot be null");
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != MAGIC) {
                throw new IllegalArgumentException("Not a serialized ItemStack");
            }
            String name = in.readUTF();
            Material type;
            try {
                type = Material.valueOf(name);
            } catch (IllegalArgumentException unknown) {
                throw new IllegalArgumentException("Unknown material " + name, unknown);
            }
            ItemStack stack = new ItemStack(type, in.readInt());
            if (in.readBoolean()) {
                stack.meta = StandInItemMeta.forType(type, StandInItemMeta.read(in));
            }
            return stack;
        } catch (IOException e) {
            throw new IllegalArgumentException("Corrupt ItemStack bytes", e);
        }
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack that && amount == that.amount && isSimilar(that);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, normalMeta());
    }

    @Override
    public String toString() {
        StandInItemMeta stored = normalMeta();
        return "ItemStack{" + type.name() + " x " + amount + (stored == null ? "" : ", " + stored) + "}";
    }
}
