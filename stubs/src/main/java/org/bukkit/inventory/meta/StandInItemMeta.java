/* Stand-in for the Paper API: the item meta implementation, a plain value object. */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.StandInInventory;
import org.bukkit.material.MaterialData;
import org.bukkit.persistence.StandInDataContainer;

public class StandInItemMeta implements BlockStateMeta {
    private String displayName;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private int damage;
    private StandInDataContainer data = new StandInDataContainer();
    // The contents of a container item such as a shulker box; null for other items.
    private ItemStack[] box;

    public boolean hasDisplayName() { return displayName != null; }

    public String getDisplayName() { return displayName; }

    public void setDisplayName(String name) { displayName = name; }

    public boolean hasLore() { return lore != null && !lore.isEmpty(); }

    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }

    public void setLore(List<String> lore) { this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore); }

    public StandInDataContainer getPersistentDataContainer() { return data; }

    /** A shulker box item's block state: a detached snapshot whose inventory holds the box's contents. */
    public BlockState getBlockState() { return box == null ? null : new BoxState(box); }

    /**
     * A null state, or one that is not an inventory holder, is silently ignored here, whereas
     * Bukkit's setBlockState rejects a null or mismatched block state with an
     * IllegalArgumentException.
     */
    public void setBlockState(BlockState state) {
        if (state instanceof InventoryHolder holder) box = copy(holder.getInventory().getContents());
    }

    /** Called by ItemStack for container items, whose meta always has a block state. */
    public void holdContents(int size) { if (box == null) box = new ItemStack[size]; }

    private static ItemStack[] copy(ItemStack[] items) {
        ItemStack[] copy = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) copy[i] = items[i] == null ? null : items[i].clone();
        return copy;
    }

    private List<ItemStack> contents() {
        return box == null || Arrays.stream(box).allMatch(Objects::isNull) ? null : Arrays.asList(box);
    }

    private static final class BoxState implements BlockState, InventoryHolder {
        private final Inventory inventory;

        BoxState(ItemStack[] contents) {
            inventory = new StandInInventory(this, contents.length, "Shulker Box");
            inventory.setContents(copy(contents));
        }

        @Override public Inventory getInventory() { return inventory; }
        /**
         * getBlock, getWorld and getLocation give null in this stub, whereas on Paper a block
         * state that is not placed in a world throws IllegalStateException from these calls.
         */
        @Override public Block getBlock() { return null; }
        @Override public World getWorld() { return null; }
        @Override public Location getLocation() { return null; }
        @Override public Material getType() { return Material.SHULKER_BOX; }
        @Override public MaterialData getData() { return null; }
        @Override public boolean update(boolean force, boolean applyPhysics) { return true; }
    }

    public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<>(enchants); }

    public void addEnchant(Enchantment enchantment, int level) { enchants.put(Objects.requireNonNull(enchantment), level); }

    public int getDamage() { return damage; }

    public void setDamage(int damage) { this.damage = Math.max(0, damage); }

    public boolean isEmpty() {
        return displayName == null && lore == null && enchants.isEmpty() && damage == 0 && data.isEmpty() && contents() == null;
    }

    @Override public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.data = data.copy();
            copy.box = box == null ? null : copy(box);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) map.put("name", displayName);
        if (lore != null) map.put("lore", new ArrayList<>(lore));
        if (!enchants.isEmpty()) {
            Map<String, Object> named = new LinkedHashMap<>();
            enchants.forEach((e, level) -> named.put(e.toString(), level));
            map.put("enchants", named);
        }
        if (damage != 0) map.put("damage", damage);
        if (!data.isEmpty()) map.put("data", data.toMap());
        if (contents() != null) map.put("contents", new ArrayList<>(contents()));
        return map;
    }

    public static StandInItemMeta fromMap(Map<?, ?> map) {
        StandInItemMeta meta = new StandInItemMeta();
        if (map.get("name") != null) meta.displayName = String.valueOf(map.get("name"));
        if (map.get("lore") instanceof List<?> lines) meta.setLore(lines.stream().map(String::valueOf).toList());
        if (map.get("enchants") instanceof Map<?, ?> named) named.forEach((name, level) -> {
            Enchantment e = Enchantment.getByName(String.valueOf(name));
            if (e == null) throw new IllegalArgumentException("Unknown enchantment " + name);
            meta.enchants.put(e, ((Number) level).intValue());
        });
        if (map.get("damage") instanceof Number n) meta.damage = n.intValue();
        if (map.get("data") instanceof Map<?, ?> data) meta.data = StandInDataContainer.fromMap(data);
        if (map.get("contents") instanceof List<?> items) meta.box = items.stream().map(i -> i instanceof ItemStack item ? item : null).toArray(ItemStack[]::new);
        return meta;
    }

    @Override public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && enchants.equals(m.enchants) && damage == m.damage && data.equals(m.data) && Objects.equals(contents(), m.contents());
    }

    @Override public int hashCode() { return Objects.hash(displayName, lore, enchants, damage, data, contents()); }

    @Override public String toString() { return toMap().toString(); }
}
