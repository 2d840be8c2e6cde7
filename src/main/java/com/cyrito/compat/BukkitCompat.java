/*
 * Static helpers that let callers use one API across server versions. Each one probes for a newer
 * method or class through method or ItemTags.available and invokes it through call; otherwise it
 * falls back to an older API or a hand-written approximation. No state is kept, so every call
 * probes again against the target's runtime class. A reflective member that cannot be found or
 * used surfaces as IllegalStateException, while a RuntimeException thrown by the invoked method
 * itself passes through unchanged.
 */
package com.cyrito.compat;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.material.Directional;
import org.bukkit.material.MaterialData;
import org.bukkit.plugin.Plugin;
import org.bukkit.projectiles.ProjectileSource;

/** Small reflective bridges for Bukkit concepts that differ between server versions. */
public final class BukkitCompat {
    private BukkitCompat() {
    }

    public static boolean displays() {
        return ItemTags.available("org.bukkit.entity.BlockDisplay");
    }

    /**
     * Newer servers expose block data, whose concrete class may lack getFacing, giving SELF; a
     * legacy MaterialData that is not Directional also gives SELF.
     */
    public static BlockFace facing(Block block) {
        if (method(Block.class, "getBlockData")) {
            Object data = call(block, "getBlockData");
            if (method(data.getClass(), "getFacing")) return (BlockFace) call(data, "getFacing");
            return BlockFace.SELF;
        }
        MaterialData data = block.getState().getData();
        return data instanceof Directional directional ? directional.getFacing() : BlockFace.SELF;
    }

    public static Enchantment efficiency() {
        // The current name is tried first and the legacy name second; if neither resolves,
        // requireNonNull throws NullPointerException instead of returning null.
        Enchantment value = Enchantment.getByName("EFFICIENCY");
        return value != null ? value : Objects.requireNonNull(Enchantment.getByName("DIG_SPEED"));
    }

    public static void pling(Player player) {
        for (String candidate : new String[]{"BLOCK_NOTE_BLOCK_PLING", "BLOCK_NOTE_PLING", "NOTE_PLING"}) {
            // Sound names differ between versions; play the first one the server knows.
            try {
                // valueOf runs reflectively, so an unknown constant arrives as an
                // InvocationTargetException wrapping IllegalArgumentException, and the loop moves
                // on to the next candidate; if no candidate matches, the method returns without
                // playing anything.
                Sound sound = (Sound) Sound.class.getMethod("valueOf", String.class).invoke(null, candidate);
                player.playSound(player.getLocation(), sound, 1.0F, 1.2F);
                return;
            } catch (InvocationTargetException ex) {
                // Any other failure inside valueOf is not a missing name, so it is rethrown
                // wrapped instead of being skipped.
                if (!(ex.getCause() instanceof IllegalArgumentException)) throw new IllegalStateException(ex.getCause());
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("Sound lookup unavailable", ex);
            }
        }
    }

    /**
     * Sets both spawn delays to 32767 and spawn count and required player range to 0. It uses
     * setters when CreatureSpawner has setSpawnCount, and otherwise writes the fields of the
     * object returned by getTileEntity().getSpawner().
     */
    public static void virtualSpawner(CreatureSpawner state) {
        if (method(CreatureSpawner.class, "setSpawnCount", int.class)) {
            // Max delay comes before min delay so that raising the minimum never leaves it above
            // the current maximum.
            for (String setter : new String[]{"setMaxSpawnDelay", "setMinSpawnDelay", "setSpawnCount", "setRequiredPlayerRange"}) {
                call(state, setter, new Class<?>[]{int.class}, setter.endsWith("Delay") ? 32767 : 0);
            }
        } else {
            Object spawner = call(call(state, "getTileEntity"), "getSpawner");
            for (String name : new String[]{"maxSpawnDelay", "minSpawnDelay", "spawnCount", "requiredPlayerRange"}) field(spawner, name, name.endsWith("Delay") ? 32767 : 0);
        }
        // The current countdown is set last, on the Bukkit state, in both branches.
        state.setDelay(32767);
    }

    /**
     * Searches declared fields from the runtime class up through its superclasses, so a parent's
     * private field is found too; the first match is written with setInt.
     */
    private static void field(Object target, String name, int value) {
        Class<?> type = target.getClass();
        while (type != null) try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.setInt(target, value);
            return;
        } catch (NoSuchFieldException ignored) {
            type = type.getSuperclass();
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
        throw new IllegalStateException(fieldUnavailableMessage(name));
    }

    public static boolean breakBlock(Player player, Block block) {
        if (method(Player.class, "breakBlock", Block.class)) return (boolean) call(player, "breakBlock", new Class<?>[]{Block.class}, block);
        // The fallback builds a BlockPosition from the block's x, y and z, taking the class from
        // the same package as the player's handle class, and passes it to the handle's
        // playerInteractManager.
        try {
            Object handle = call(player, "getHandle");
            // getField only finds public fields, so the manager must be public on the handle class
            // or one of its superclasses.
            Object manager = handle.getClass().getField("playerInteractManager").get(handle);
            Class<?> position = Class.forName(positionClassName(handle.getClass().getPackage().getName()));
            Object blockPosition = position.getConstructor(int.class, int.class, int.class).newInstance(
                block.getX(),
                block.getY(),
                block.getZ()
            );
            return (boolean) call(manager, "breakBlock", new Class<?>[]{position}, blockPosition);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Server block breaking API unavailable", ex);
        }
    }

    /**
     * getMethod only sees public methods, including inherited ones; true means only that this name
     * with these exact parameter types exists.
     */
    public static boolean method(Class<?> type, String name, Class<?>... parameters) {
        try {
            type.getMethod(name, parameters);
            return true;
        } catch (NoSuchMethodException ex) {
            return false;
        }
    }

    public static Object call(Object target, String name) {
        return call(target, name, new Class<?>[0]);
    }

    /**
     * Resolves the method on the runtime class of target, so the parameters must match that
     * class's public signature exactly.
     */
    public static Object call(Object target, String name, Class<?>[] parameters, Object... arguments) {
        try {
            Method method = target.getClass().getMethod(name, parameters);
            method.setAccessible(true);
            return method.invoke(target, arguments);
        } catch (InvocationTargetException ex) {
            // Unchecked exceptions are rethrown as they are, so callers see the server's own
            // error; checked ones are wrapped with the method name.
            if (ex.getCause() instanceof RuntimeException runtime) throw runtime;
            throw new IllegalStateException(apiFailedMessage(name), ex.getCause());
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(apiUnavailableMessage(name), ex);
        }
    }

    public static boolean air(Material material) {
        return material == Material.AIR || "CAVE_AIR".equals(material.name()) || "VOID_AIR".equals(material.name());
    }

    public static boolean legacy(Material material) {
        return material.name().startsWith("LEGACY_");
    }

    public static boolean item(Material material) {
        if (method(Material.class, "isItem")) return (boolean) call(material, "isItem");
        // Without Material.isItem, anything that is neither air nor one of these block-only names
        // counts as an item.
        return !air(material) && !Arrays.asList("WATER", "STATIONARY_WATER", "LAVA", "STATIONARY_LAVA", "FIRE",
            "PORTAL", "ENDER_PORTAL", "PISTON_EXTENSION", "PISTON_MOVING_PIECE", "CROPS", "CARROT", "POTATO")
            .contains(material.name());
    }

    public static ItemStack hand(PlayerInventory inventory) {
        return inventory.getItemInHand();
    }

    public static void hand(PlayerInventory inventory, ItemStack item) {
        inventory.setItemInHand(item);
    }

    public static boolean offHand(PlayerInteractEvent event) {
        // False whenever the event has no getHand; String.valueOf turns a null hand into "null",
        // which also gives false.
        return method(PlayerInteractEvent.class, "getHand") && "OFF_HAND".equals(String.valueOf(call(event, "getHand")));
    }

    public static ItemStack[] storage(Inventory inventory) {
        if (method(Inventory.class, "getStorageContents")) return (ItemStack[]) call(inventory, "getStorageContents");
        // Without getStorageContents, a player inventory is cut or null-padded to its first 36
        // slots by copyOf.
        return inventory instanceof PlayerInventory ? Arrays.copyOf(inventory.getContents(), 36) : inventory.getContents();
    }

    public static void storage(Inventory inventory, ItemStack[] contents) {
        // contents is wrapped in an Object array so that varargs passes the array as one argument
        // instead of spreading its elements.
        if (method(Inventory.class, "setStorageContents", ItemStack[].class)) call(inventory, "setStorageContents", new Class<?>[]{ItemStack[].class}, new Object[]{contents});
        else inventory.setContents(contents);
    }

    public static int minHeight(World world) {
        return method(World.class, "getMinHeight") ? (int) call(world, "getMinHeight") : 0;
    }

    public static int logicalHeight(World world) {
        // Without getLogicalHeight, nether worlds use 128 and all other worlds use their max
        // height.
        return method(World.class, "getLogicalHeight") ? (int) call(world, "getLogicalHeight") :
            world.getEnvironment() == World.Environment.NETHER ? 128 : world.getMaxHeight();
    }

    public static int highest(World world, int x, int z) {
        // When HeightMap and the three-argument overload exist, the server's
        // MOTION_BLOCKING_NO_LEAVES height is returned directly; otherwise control drops to the
        // scan below.
        if (ItemTags.available("org.bukkit.HeightMap")) try {
            Class heightMapType = Class.forName("org.bukkit.HeightMap");
            if (method(World.class, "getHighestBlockYAt", int.class, int.class, heightMapType))
                return (int) call(world, "getHighestBlockYAt", new Class<?>[]{int.class, int.class, heightMapType}, x, z, Enum.valueOf(heightMapType, "MOTION_BLOCKING_NO_LEAVES"));
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
        // Starts at the reported highest block, capped at max height minus one, and steps down
        // past air and any material whose name contains LEAVES. It stops at the world's minimum
        // height even if that block is air.
        int y = Math.min(world.getMaxHeight() - 1, world.getHighestBlockYAt(x, z));
        while (y > minHeight(world) && (air(world.getBlockAt(x, y, z).getType()) || world.getBlockAt(x, y, z).getType().name().contains("LEAVES"))) y--;
        return y;
    }

    public static boolean inside(WorldBorder border, Location location) {
        // The border is a square of side getSize centred on center, inclusive on the low edge and
        // exclusive on the high edge. For example, center x 0 and size 10 give half 5, so x -5 is
        // inside and x 5 is not. A location in another world or with no world is outside.
        Location center = border.getCenter(); double half = border.getSize() / 2D;
        return location.getWorld() != null && location.getWorld().equals(center.getWorld())
            && location.getX() >= center.getX() - half && location.getX() < center.getX() + half
            && location.getZ() >= center.getZ() - half && location.getZ() < center.getZ() + half;
    }

    public static boolean fullHeight(Block block) {
        // A bounding-box height of at least 0.999 counts as full, which allows for floating-point
        // rounding.
        if (method(Block.class, "getBoundingBox")) return ((Number) call(call(block, "getBoundingBox"), "getHeight")).doubleValue() >= 0.999;
        String name = block.getType().name();
        // Without bounding boxes, a solid material counts as full height unless its name contains
        // one of these partial-block fragments; SNOW alone is matched by exact name.
        return block.getType().isSolid() && !name.contains("STEP") && !name.contains("STAIRS") && !name.contains("FENCE") && !name.contains("WALL") && !name.contains("DOOR") && !name.contains("CHEST") && !name.contains("BED") && !name.contains("CAKE") && !name.contains("DAYLIGHT") && !name.contains("CAULDRON") && !name.contains("HOPPER") && !name.contains("ENCHANTMENT") && !name.contains("SOIL") && !name.equals("SNOW") && !name.contains("CARPET") && !name.contains("TRAP") && !name.contains("PISTON") && !name.contains("CACTUS");
    }

    public static Entity attacker(EntityDamageEvent event) {
        // The causing entity from the damage source is returned as is, which may be null.
        if (method(EntityDamageEvent.class, "getDamageSource")) return (Entity) call(call(event, "getDamageSource"), "getCausingEntity");
        if (event instanceof EntityDamageByEntityEvent damageEvent) {
            Entity damager = damageEvent.getDamager();
            // A projectile is reported as its shooter when the shooter is an entity; otherwise the
            // projectile itself is returned.
            if (damager instanceof Projectile projectile) {
                ProjectileSource shooter = projectile.getShooter();
                if (shooter instanceof Entity shooterEntity) return shooterEntity;
            }
            return damager;
        }
        return null;
    }

    public static Location location(ConfigurationSection section, String path, Location fallback) {
        Object value = section.get(path);
        return value instanceof Location location ? location : fallback;
    }

    public static Block target(Player player, int distance) {
        if (method(Player.class, "getTargetBlockExact", int.class)) return (Block) call(player, "getTargetBlockExact", new Class<?>[]{int.class}, distance);
        Block result = player.getTargetBlock((Set<Material>) null, distance);
        // The older lookup gets a null transparent set, and an air result is turned into null.
        return result == null || air(result.getType()) ? null : result;
    }

    public static void drops(BlockBreakEvent event, boolean enabled) {
        // Without setDropItems, disabling drops cancels the break and sets the block to air
        // directly, so the block still disappears but nothing drops; enabling drops needs no
        // action.
        if (method(BlockBreakEvent.class, "setDropItems", boolean.class)) call(event, "setDropItems", new Class<?>[]{boolean.class}, enabled);
        else if (!enabled) { event.setCancelled(true); event.getBlock().setType(Material.AIR); }
    }

    public static void ticket(World world, int x, int z, Plugin plugin, boolean add) {
        String name = add ? "addPluginChunkTicket" : "removePluginChunkTicket";
        // Without plugin chunk tickets, adding only loads the chunk once and removing does
        // nothing.
        if (method(World.class, name, int.class, int.class, Plugin.class)) call(world, name, new Class<?>[]{int.class, int.class, Plugin.class}, x, z, plugin);
        else if (add) world.getChunkAt(x, z).load();
    }

    public static void tab(Player player, String header, String footer) {
        if (method(Player.class, "setPlayerListHeaderFooter", String.class, String.class)) call(player, "setPlayerListHeaderFooter", new Class<?>[]{String.class, String.class}, header, footer);
        else LegacyTab.send(player, header, footer);
    }

    public static String inventoryTitle(String title) {
        // The presence of the TileState class decides whether titles keep their full length or are
        // capped at 32 characters.
        return ItemTags.available("org.bukkit.block.TileState") ? title : limit(title, 32);
    }

    public static String scoreTitle(String title) {
        // The absence of the OAK_LOG material marks servers where titles are capped at 32
        // characters and lines at 38.
        return Material.getMaterial("OAK_LOG") == null ? limit(title, 32) : title;
    }

    public static String scoreLine(String line) {
        return Material.getMaterial("OAK_LOG") == null ? limit(line, 38) : line;
    }

    private static String limit(String value, int length) {
        if (value.length() <= length) return value;
        // If the last kept char would be a high surrogate, the cut moves back one so a surrogate
        // pair is never split; for example, limit 32 with a high surrogate at index 31 keeps 31
        // chars.
        int end = Character.isHighSurrogate(value.charAt(length - 1)) ? length - 1 : length;
        // Drop a color code prefix left dangling by the cut.
        return value.substring(0, end).replaceAll("\u00a7$", "");
    }

    public static void visible(Plugin plugin, Player observer, Player target, boolean visible) {
        String name = visible ? "showPlayer" : "hidePlayer";
        // Prefers the plugin-aware overloads; older servers use the observer-only show and hide
        // methods.
        if (method(Player.class, name, Plugin.class, Player.class)) call(observer, name, new Class<?>[]{Plugin.class, Player.class}, plugin, target);
        else if (visible) observer.showPlayer(target); else observer.hidePlayer(target);
    }

    private static String fieldUnavailableMessage(String fieldName) { return "Server field unavailable: " + fieldName; }
    private static String positionClassName(String packageName) { return packageName + ".BlockPosition"; }
    private static String apiFailedMessage(String methodName) { return "Server API failed: " + methodName; }
    private static String apiUnavailableMessage(String methodName) { return "Server API unavailable: " + methodName; }
}
