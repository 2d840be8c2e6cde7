/* Stand-in for the Paper API: one potion effect to apply to an entity; only its type is read back. */
package org.bukkit.potion;

public class PotionEffect {
    private final PotionEffectType type;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) { this.type = type; }

    public PotionEffectType getType() { return type; }
}
