/* Stand-in for the Paper API: a stack of one kind of item with its meta. */
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.StandInItemMeta;

public class ItemStack implements Cloneable, ConfigurationSerializable {
    private Material type;
    private int amount;
    private StandInItemMeta meta; // null while the item has no meta

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    public int getMaxStackSize() { return type.getMaxStackSize(); }

    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }

    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        StandInItemMeta copy = meta == null ? new StandInItemMeta() : meta.clone();
        if (type.name().endsWith("SHULKER_BOX")) copy.holdContents(27);
        return copy;
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta != null && !(itemMeta instanceof StandInItemMeta)) throw new IllegalArgumentException("Foreign item meta " + itemMeta.getClass());
        meta = itemMeta == null || type.isAir() ? null : ((StandInItemMeta) itemMeta).clone();
        return true;
    }

    public short getDurability() { return meta == null ? 0 : (short) meta.getDamage(); }

    public void setDurability(short durability) { meta().setDamage(durability); }

    public void addUnsafeEnchantment(Enchantment enchantment, int level) { meta().addEnchant(enchantment, level); }

    private StandInItemMeta meta() { return meta == null ? meta = new StandInItemMeta() : meta; }

    // Empty meta counts as no meta.
    private StandInItemMeta comparableMeta() { return hasItemMeta() ? meta : null; }

    public boolean isSimilar(ItemStack other) {
        return other != null && (other == this || type == other.type && Objects.equals(comparableMeta(), other.comparableMeta()));
    }

    @Override public boolean equals(Object o) { return o instanceof ItemStack s && amount == s.amount && isSimilar(s); }

    @Override public int hashCode() { return Objects.hash(type, amount, comparableMeta()); }

    @Override public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public String toString() { return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}"; }

    @Override public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        // Always writes the amount and stores meta as a plain map; Bukkit leaves out an amount of
        // 1 and stores the ItemMeta object itself.
        map.put("amount", amount);
        if (hasItemMeta()) map.put("meta", meta.toMap());
        return map;
    }

    public static ItemStack deserialize(Map<String, Object> map) {
        ItemStack item = new ItemStack(Material.valueOf(String.valueOf(map.get("type"))),
                map.get("amount") instanceof Number n ? n.intValue() : 1);
        if (map.get("meta") instanceof Map<?, ?> meta) item.meta = StandInItemMeta.fromMap(meta);
        return item;
    }
}
