/* Stand-in for the Paper API: a kind of potion effect. */
package org.bukkit.potion;

public abstract class PotionEffectType {
    public static final PotionEffectType NIGHT_VISION = new PotionEffectType() {};
}
