/* Stand-in for the Paper API: an enchantment, found by its current name or its legacy alias. */
package org.bukkit.enchantments;

import java.util.HashMap;
import java.util.Map;

public abstract class Enchantment {
    private static final Map<String, Enchantment> BY_NAME = new HashMap<>();
    public static final Enchantment EFFICIENCY = register("EFFICIENCY", "DIG_SPEED");

    private final String name;

    protected Enchantment(String name) { this.name = name; }

    private static Enchantment register(String name, String legacy) {
        Enchantment e = new Enchantment(name) {};
        BY_NAME.put(name, e);
        BY_NAME.put(legacy, e);
        return e;
    }

    public static Enchantment getByName(String name) { return name == null ? null : BY_NAME.get(name); }

    @Override public String toString() { return name; }
}
