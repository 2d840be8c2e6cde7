/*
 * Resolves material names on servers whose Material enum uses either current names or older ones,
 * and builds stacks, icons and prices on that lookup. ALIASES maps a current name to its older
 * counterpart, and match searches it in both directions. ICONS adds substitutes that only icon
 * uses. The public constants are resolved once at class load, and a constant whose names all fail
 * stops the class from loading. This class treats a missing OAK_LOG as the sign of older naming,
 * under which stack also sets a durability to pick the variant.
 */
package com.cyrito.compat;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

public final class Materials {
    private Materials() {}

    /**
     * Keyed by current name. Several keys share a value, such as the log types and LOG, so a
     * reverse lookup of a shared value can match more than one key.
     */
    private static final Map<String, String> ALIASES = new HashMap<>();
    /**
     * Consulted only by icon, and only after match has failed, for names with no older equivalent.
     */
    private static final Map<String, String> ICONS = new HashMap<>();

    public static final Material SPAWNER;
    public static final Material WRITABLE_BOOK;
    public static final Material GRAY_STAINED_GLASS_PANE;
    public static final Material BLACK_STAINED_GLASS_PANE;
    public static final Material RED_BED;
    public static final Material LIME_BED;
    public static final Material GRAY_DYE;
    public static final Material LIME_DYE;
    public static final Material COMPARATOR;
    public static final Material PLAYER_HEAD;
    public static final Material CREEPER_HEAD;
    public static final Material OAK_SIGN;
    public static final Material LIME_CONCRETE;
    public static final Material RED_CONCRETE;
    public static final Material CLOCK;
    public static final Material COMMAND_BLOCK;
    public static final Material EXPERIENCE_BOTTLE;
    public static final Material LIME_BANNER;
    public static final Material REDSTONE_TORCH;
    public static final Material SUNFLOWER;
    public static final Material END_STONE;
    public static final Material GRASS_BLOCK;
    public static final Material OAK_DOOR;
    public static final Material OAK_LOG;
    public static final Material CRAFTING_TABLE;
    public static final Material CAVE_AIR;
    public static final Material VOID_AIR;
    public static final Material AMETHYST_SHARD;
    public static final Material TARGET;
    public static final Material SPYGLASS;
    public static final Material SHIELD;
    public static final Material LECTERN;
    public static final Material BARREL;
    public static final Material SHULKER_BOX;
    public static final Material BELL;
    public static final Material AMETHYST_CLUSTER;
    public static final Material POWDER_SNOW;
    public static final Material POINTED_DRIPSTONE;
    public static final Material CAMPFIRE;
    public static final Material SOUL_CAMPFIRE;
    public static final Material MAGMA_BLOCK;

    static {
        ALIASES.put("SPAWNER", "MOB_SPAWNER");
        ALIASES.put("WRITABLE_BOOK", "BOOK_AND_QUILL");
        ALIASES.put("GRAY_STAINED_GLASS_PANE", "STAINED_GLASS_PANE");
        ALIASES.put("BLACK_STAINED_GLASS_PANE", "STAINED_GLASS_PANE");
        ALIASES.put("RED_BED", "BED");
        ALIASES.put("LIME_BED", "BED");
        ALIASES.put("GRAY_DYE", "INK_SACK");
        ALIASES.put("LIME_DYE", "INK_SACK");
        ALIASES.put("COMPARATOR", "REDSTONE_COMPARATOR");
        ALIASES.put("PLAYER_HEAD", "SKULL_ITEM");
        ALIASES.put("CREEPER_HEAD", "SKULL_ITEM");
        ALIASES.put("OAK_SIGN", "SIGN");
        ALIASES.put("LIME_CONCRETE", "CONCRETE");
        ALIASES.put("RED_CONCRETE", "CONCRETE");
        ALIASES.put("CLOCK", "WATCH");
        ALIASES.put("COMMAND_BLOCK", "COMMAND");
        ALIASES.put("EXPERIENCE_BOTTLE", "EXP_BOTTLE");
        ALIASES.put("LIME_BANNER", "BANNER");
        ALIASES.put("REDSTONE_TORCH", "REDSTONE_TORCH_ON");
        ALIASES.put("SUNFLOWER", "DOUBLE_PLANT");
        ALIASES.put("END_STONE", "ENDER_STONE");
        ALIASES.put("GRASS_BLOCK", "GRASS");
        ALIASES.put("OAK_DOOR", "WOOD_DOOR");
        ALIASES.put("OAK_LOG", "LOG");
        ALIASES.put("CRAFTING_TABLE", "WORKBENCH");
        ALIASES.put("CAVE_AIR", "AIR");
        ALIASES.put("VOID_AIR", "AIR");
        ALIASES.put("GUNPOWDER", "SULPHUR");
        ALIASES.put("CARROT", "CARROT_ITEM");
        ALIASES.put("POTATO", "POTATO_ITEM");
        ALIASES.put("WHITE_BANNER", "BANNER");
        ALIASES.put("CHEST_MINECART", "STORAGE_MINECART");
        ALIASES.put("BEEF", "RAW_BEEF");
        ALIASES.put("PORKCHOP", "PORK");
        ALIASES.put("CHICKEN", "RAW_CHICKEN");
        ALIASES.put("COOKED_PORKCHOP", "GRILLED_PORK");
        ALIASES.put("WHITE_WOOL", "WOOL");
        ALIASES.put("SPRUCE_LOG", "LOG");
        ALIASES.put("BIRCH_LOG", "LOG");
        ALIASES.put("JUNGLE_LOG", "LOG");
        ALIASES.put("ACACIA_LOG", "LOG_2");
        ALIASES.put("DARK_OAK_LOG", "LOG_2");
        ALIASES.put("PISTON", "PISTON_BASE");
        ALIASES.put("STICKY_PISTON", "PISTON_STICKY_BASE");

        ICONS.put("AMETHYST_SHARD", "PRISMARINE_SHARD");
        ICONS.put("TARGET", "BOW");
        ICONS.put("SPYGLASS", "COMPASS");
        ICONS.put("SHIELD", "IRON_CHESTPLATE");
        ICONS.put("LECTERN", "BOOKSHELF");
        ICONS.put("BARREL", "CHEST");
        ICONS.put("SHULKER_BOX", "CHEST");
        ICONS.put("BELL", "GOLD_INGOT");
        ICONS.put("AMETHYST_CLUSTER", "PRISMARINE");
        ICONS.put("POWDER_SNOW", "SNOW");
        ICONS.put("POINTED_DRIPSTONE", "CACTUS");
        ICONS.put("CAMPFIRE", "FIRE");
        ICONS.put("SOUL_CAMPFIRE", "FIRE");
        ICONS.put("MAGMA_BLOCK", "NETHERRACK");

        // These assignments run after both maps are filled, because fallback goes through match,
        // which reads ALIASES. fallback accepts an alias hit for the current name, while visual
        // accepts only an exact enum constant. So on older naming, match("LIME_DYE") gives
        // INK_SACK, but the LIME_DYE constant is resolved from SLIME_BALL.
        SPAWNER = fallback("SPAWNER", "MOB_SPAWNER");
        WRITABLE_BOOK = fallback("WRITABLE_BOOK", "BOOK_AND_QUILL");
        GRAY_STAINED_GLASS_PANE = fallback("GRAY_STAINED_GLASS_PANE", "STAINED_GLASS_PANE");
        BLACK_STAINED_GLASS_PANE = fallback("BLACK_STAINED_GLASS_PANE", "STAINED_GLASS_PANE");
        RED_BED = fallback("RED_BED", "BED");
        LIME_BED = fallback("LIME_BED", "BED");
        GRAY_DYE = visual("GRAY_DYE", "STONE_BUTTON");
        LIME_DYE = visual("LIME_DYE", "SLIME_BALL");
        COMPARATOR = fallback("COMPARATOR", "REDSTONE_COMPARATOR");
        PLAYER_HEAD = fallback("PLAYER_HEAD", "SKULL_ITEM");
        CREEPER_HEAD = fallback("CREEPER_HEAD", "SKULL_ITEM");
        OAK_SIGN = fallback("OAK_SIGN", "SIGN");
        LIME_CONCRETE = visual("LIME_CONCRETE", "EMERALD_BLOCK");
        RED_CONCRETE = visual("RED_CONCRETE", "REDSTONE_BLOCK");
        CLOCK = fallback("CLOCK", "WATCH");
        COMMAND_BLOCK = fallback("COMMAND_BLOCK", "COMMAND");
        EXPERIENCE_BOTTLE = fallback("EXPERIENCE_BOTTLE", "EXP_BOTTLE");
        LIME_BANNER = fallback("LIME_BANNER", "BANNER");
        REDSTONE_TORCH = fallback("REDSTONE_TORCH", "REDSTONE_TORCH_ON");
        SUNFLOWER = fallback("SUNFLOWER", "DOUBLE_PLANT");
        END_STONE = fallback("END_STONE", "ENDER_STONE");
        GRASS_BLOCK = fallback("GRASS_BLOCK", "GRASS");
        OAK_DOOR = fallback("OAK_DOOR", "WOOD_DOOR");
        OAK_LOG = fallback("OAK_LOG", "LOG");
        CRAFTING_TABLE = fallback("CRAFTING_TABLE", "WORKBENCH");
        CAVE_AIR = fallback("CAVE_AIR", "AIR");
        VOID_AIR = fallback("VOID_AIR", "AIR");
        AMETHYST_SHARD = fallback("AMETHYST_SHARD", "PRISMARINE_SHARD");
        TARGET = fallback("TARGET", "BOW");
        SPYGLASS = fallback("SPYGLASS", "COMPASS");
        SHIELD = fallback("SHIELD", "IRON_CHESTPLATE");
        LECTERN = fallback("LECTERN", "BOOKSHELF");
        BARREL = fallback("BARREL", "CHEST");
        SHULKER_BOX = fallback("SHULKER_BOX", "CHEST");
        BELL = fallback("BELL", "GOLD_INGOT");
        AMETHYST_CLUSTER = fallback("AMETHYST_CLUSTER", "PRISMARINE");
        POWDER_SNOW = fallback("POWDER_SNOW", "SNOW");
        POINTED_DRIPSTONE = fallback("POINTED_DRIPSTONE", "CACTUS");
        CAMPFIRE = fallback("CAMPFIRE", "FIRE");
        SOUL_CAMPFIRE = fallback("SOUL_CAMPFIRE", "FIRE");
        MAGMA_BLOCK = fallback("MAGMA_BLOCK", "NETHERRACK");
    }

    /**
     * Maps an unknown name to null instead of letting valueOf's IllegalArgumentException escape.
     */
    private static Material direct(String name) {
        try {
            return Material.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Returns null for null input and for names that resolve no other way.
     */
    public static Material match(String input) {
        if (input == null) return null;
        // Upper-casing with the root locale keeps results independent of the server's default
        // locale. Dropping "MINECRAFT:" means "minecraft:oak_log" is looked up as OAK_LOG.
        String name = input.toUpperCase(Locale.ROOT).replace("MINECRAFT:", "");
        // Under older naming, CARROT and POTATO go straight to their aliases CARROT_ITEM and
        // POTATO_ITEM, skipping any constant that carries the bare name.
        if (direct("OAK_LOG") == null && (name.equals("CARROT") || name.equals("POTATO"))) {
            return direct(ALIASES.get(name));
        }
        // Lookup order is exact constant, then forward alias, then reverse alias. A forward alias
        // hit returns direct of the alias even when that is null, without trying the reverse
        // search.
        Material direct = direct(name);
        if (direct != null) return direct;
        String alias = ALIASES.get(name);
        if (alias != null) return direct(alias);
        // The reverse search turns an older name into a current one, for instance "LOG" into one
        // of the log keys whose constant exists. HashMap iteration order decides which key wins
        // when several share the value.
        for (Map.Entry<String, String> entry : ALIASES.entrySet()) {
            if (entry.getValue().equals(name)) {
                direct = direct(entry.getKey());
                if (direct != null) return direct;
            }
        }
        return null;
    }

    /**
     * Unlike match, this needs a non-null name, and its ICONS lookup does not strip the
     * "MINECRAFT:" prefix. Example: "BELL" on a server without that constant falls through to
     * match("GOLD_INGOT").
     */
    public static Material icon(String name) {
        Material material = match(name);
        if (material != null) return material;
        String fallback = ICONS.get(name.toUpperCase(Locale.ROOT));
        return fallback == null ? null : match(fallback);
    }

    /**
     * Uses exact constant names only, with no aliases, and silently skips names the server lacks.
     * The returned set cannot be modified.
     */
    public static Set<Material> presentSet(String... names) {
        Set<Material> result = new HashSet<>();
        for (String name : names) {
            Material material = direct(name);
            if (material != null) result.add(material);
        }
        return Collections.unmodifiableSet(result);
    }

    /**
     * Returns null when the name does not resolve or BukkitCompat.item rejects the material.
     * amount is passed through unchanged.
     */
    public static ItemStack stack(String name, int amount) {
        Material type = match(name);
        if (type == null || !BukkitCompat.item(type)) return null;
        ItemStack item = new ItemStack(type, amount);
        // A durability is set only under older naming. It is chosen from the normalized original
        // name, not the resolved material. Example: "minecraft:birch_log" resolves through its
        // alias to LOG and gets durability 2. Names not listed get 0.
        if (direct("OAK_LOG") == null) {
            String normalized = name.toUpperCase(Locale.ROOT).replace("MINECRAFT:", "");
            int data;
            switch (normalized) {
                case "JUNGLE_LOG":
                case "PLAYER_HEAD":
                    data = 3;
                    break;
                case "SPRUCE_LOG":
                case "DARK_OAK_LOG":
                    data = 1;
                    break;
                case "BIRCH_LOG":
                    data = 2;
                    break;
                case "CREEPER_HEAD":
                    data = 4;
                    break;
                case "GRAY_STAINED_GLASS_PANE":
                    data = 7;
                    break;
                case "BLACK_STAINED_GLASS_PANE":
                case "WHITE_BANNER":
                    data = 15;
                    break;
                case "LIME_BED":
                    // Bed data depends on whether CONCRETE exists. LIME_BED gets 5 when it does
                    // and 0 when it does not, and RED_BED likewise gets 14 or 0.
                    data = direct("CONCRETE") == null ? 0 : 5;
                    break;
                case "RED_BED":
                    data = direct("CONCRETE") == null ? 0 : 14;
                    break;
                case "GRAY_DYE":
                    data = 8;
                    break;
                case "LIME_DYE":
                case "LIME_BANNER":
                    data = 10;
                    break;
                case "LIME_CONCRETE":
                    data = 5;
                    break;
                case "RED_CONCRETE":
                    data = 14;
                    break;
                default:
                    data = 0;
                    break;
            }
            item.setDurability((short) data);
        }
        return item;
    }

    /**
     * Returns 0 when prices is null or nothing matches. A key equal to the material's enum name
     * wins first. Otherwise each key is built into a one-item stack with stack and compared on
     * both type and durability, and the first match in key order supplies the price. Example:
     * under older naming, a key LIME_DYE builds INK_SACK with durability 10, so it prices only
     * INK_SACK items of that durability.
     */
    public static double price(ConfigurationSection prices, ItemStack item) {
        if (prices == null) return 0;
        if (prices.contains(item.getType().name())) return prices.getDouble(item.getType().name());
        for (String key : prices.getKeys(false)) {
            ItemStack configured = stack(key, 1);
            if (configured != null && configured.getType() == item.getType()
                    && configured.getDurability() == item.getDurability()) {
                return prices.getDouble(key);
            }
        }
        return 0;
    }

    /**
     * Throws NullPointerException with the older name as its message when neither name resolves.
     * Because this runs during static initialization, that stops the class from loading.
     */
    private static Material fallback(String name, String legacy) {
        Material material = match(name);
        return material == null ? Objects.requireNonNull(match(legacy), legacy) : material;
    }

    private static Material visual(String name, String fallback) {
        Material material = direct(name);
        return material == null ? Objects.requireNonNull(match(fallback), fallback) : material;
    }
}
