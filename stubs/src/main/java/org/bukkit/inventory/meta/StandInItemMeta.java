/* Stand-in for the Paper API: the item meta implementation, a plain value object. */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.bukkit.block.BlockState;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.persistence.StandInDataContainer;

public class StandInItemMeta implements BlockStateMeta {
    private String displayName;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private int damage;
    private StandInDataContainer data = new StandInDataContainer();
    // Held by reference: clones share it and it is not serialized.
    private BlockState blockState;

    public boolean hasDisplayName() { return displayName != null; }

    public String getDisplayName() { return displayName; }

    public void setDisplayName(String name) { displayName = name; }

    public boolean hasLore() { return lore != null && !lore.isEmpty(); }

    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }

    public void setLore(List<String> lore) { this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore); }

    public StandInDataContainer getPersistentDataContainer() { return data; }

    public BlockState getBlockState() { return blockState; }

    public void setBlockState(BlockState state) { blockState = state; }

    public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<>(enchants); }

    public void addEnchant(Enchantment enchantment, int level) { enchants.put(Objects.requireNonNull(enchantment), level); }

    public int getDamage() { return damage; }

    public void setDamage(int damage) { this.damage = Math.max(0, damage); }

    public boolean isEmpty() {
        return displayName == null && lore == null && enchants.isEmpty() && damage == 0 && data.isEmpty() && blockState == null;
    }

    @Override public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.data = data.copy();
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
        return meta;
    }

    @Override public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && enchants.equals(m.enchants) && damage == m.damage && data.equals(m.data) && Objects.equals(blockState, m.blockState);
    }

    @Override public int hashCode() { return Objects.hash(displayName, lore, enchants, damage, data, blockState); }

    @Override public String toString() { return toMap().toString(); }
}
