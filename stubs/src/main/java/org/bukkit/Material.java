/* Stand-in for the Paper API: block and item types (modern names only). */
package org.bukkit;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

// Kind: S = solid block with an item form, B = non-solid block with an item form, I = item only, W = block only.
public enum Material {
    /**
     * This stub has only a small subset of the constants and none of the legacy ones, so
     * getMaterial returns null for any other name.
     */
    ACACIA_LOG("S"), AIR("W"), AMETHYST_CLUSTER("S"), AMETHYST_SHARD("I"), ANCIENT_DEBRIS("S"), ANVIL("S"), APPLE("I"),
    ARROW("I"), BARREL("S"), BARRIER("S"), BEACON("S"), BEEF("I"), BELL("S"), BIRCH_LOG("S"),
    BLACK_STAINED_GLASS_PANE("S"), BLAZE_ROD("I"), BONE("I"), BOOK("I"), BOW("I", 1, 384), BREAD("I"), CACTUS("S"),
    CAMPFIRE("S"), CARROT("I"), CAVE_AIR("W"), CHEST("S"), CHEST_MINECART("I", 1, 0), CHICKEN("I"), CLOCK("I"),
    COAL("I"), COBBLESTONE("S"), COMMAND_BLOCK("S"), COMPARATOR("B"), COMPASS("I"), COOKED_BEEF("I"),
    COOKED_PORKCHOP("I"), CRAFTING_TABLE("S"), CREEPER_HEAD("S"), DARK_OAK_LOG("S"), DIAMOND("I"),
    DIAMOND_AXE("I", 1, 1561), DIAMOND_BLOCK("S"), DIAMOND_CHESTPLATE("I", 1, 528), DIAMOND_ORE("S"),
    DIAMOND_PICKAXE("I", 1, 1561), DIAMOND_SWORD("I", 1, 1561), DIRT("S"), DISPENSER("S"), DROPPER("S"),
    ELYTRA("I", 1, 432), EMERALD("I"), EMERALD_BLOCK("S"), END_STONE("S"), ENDER_CHEST("S"), ENDER_PEARL("I", 16, 0),
    EXPERIENCE_BOTTLE("I"), GLASS("S"), GOLD_INGOT("I"), GOLD_NUGGET("I"), GOLDEN_APPLE("I"), GRASS_BLOCK("S"),
    GRAVEL("S"), GRAY_DYE("I"), GRAY_STAINED_GLASS_PANE("S"), GUNPOWDER("I"), HOPPER("S"), ICE("S"),
    IRON_AXE("I", 1, 250), IRON_DOOR("S"), IRON_INGOT("I"), IRON_ORE("S"), IRON_PICKAXE("I", 1, 250),
    IRON_SWORD("I", 1, 250), JUNGLE_LOG("S"), LAPIS_LAZULI("I"), LAVA("W"), LAVA_BUCKET("I", 1, 0), LECTERN("S"),
    LEVER("B"), LIME_BANNER("B", 16, 0), LIME_BED("S", 1, 0), LIME_CONCRETE("S"), LIME_DYE("I"), MAGMA_BLOCK("S"),
    MAP("I"), NAME_TAG("I"), NETHER_STAR("I"), NETHERITE_INGOT("I"), NETHERITE_PICKAXE("I", 1, 2031), NETHERRACK("S"), OAK_DOOR("S"), OAK_LOG("S"),
    OAK_PLANKS("S"), OAK_SIGN("B", 16, 0), OBSIDIAN("S"), PAPER("I"), PISTON("S"), PLAYER_HEAD("S"),
    POINTED_DRIPSTONE("S"), PORKCHOP("I"), POTATO("I"), POTION("I", 1, 0), POWDER_SNOW("W"), RED_BED("S", 1, 0),
    RED_CONCRETE("S"), REDSTONE("I"), REDSTONE_TORCH("B"), ROTTEN_FLESH("I"), SAND("S"), SHIELD("I", 1, 336),
    SHULKER_BOX("S", 1, 0), SLIME_BALL("I"), SOUL_CAMPFIRE("S"), SPAWNER("S"), SPRUCE_LOG("S"), SPYGLASS("I", 1, 0),
    STICKY_PISTON("S"), STONE("S"), STONE_BRICKS("S"), STRING("I"), SUNFLOWER("B"), TARGET("S"), TORCH("B"),
    TOTEM_OF_UNDYING("I", 1, 0), TRAPPED_CHEST("S"), TRIPWIRE_HOOK("B"), VOID_AIR("W"), WATER("W"),
    WATER_BUCKET("I", 1, 0), WHEAT("B"), WHITE_BANNER("B", 16, 0), WHITE_WOOL("S"), WRITABLE_BOOK("I", 1, 0);

    private static final Map<String, Material> BY_NAME = new HashMap<>();
    static {
        for (Material m : values()) BY_NAME.put(m.name(), m);
    }

    private final char kind;
    private final int maxStack;
    private final short maxDurability;

    Material(String kind) { this(kind, 64, 0); }

    Material(String kind, int maxStack, int maxDurability) {
        this.kind = kind.charAt(0);
        this.maxStack = maxStack;
        this.maxDurability = (short) maxDurability;
    }

    public boolean isBlock() { return kind != 'I'; }
    public boolean isItem() { return kind != 'W'; }
    public boolean isSolid() { return kind == 'S'; }
    public boolean isAir() { return this == AIR || this == CAVE_AIR || this == VOID_AIR; }
    public int getMaxStackSize() { return maxStack; }
    public short getMaxDurability() { return maxDurability; }

    public static Material getMaterial(String name) { return name == null ? null : BY_NAME.get(name); }

    // Accepts "minecraft:oak_log", "Oak Log" and similar free text.
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String key = name.trim().toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) key = key.substring("MINECRAFT:".length());
        return getMaterial(key.replaceAll("\\s+", "_"));
    }
}
