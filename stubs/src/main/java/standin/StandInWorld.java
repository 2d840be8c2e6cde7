/*
 * Stand-in for the Paper server: a flat world. Blocks come from the flat terrain unless placed or
 * broken, which the world keeps in a map; container and spawner blocks keep a tile entity (live
 * inventory, persistent data, spawner fields). Chunks load at once and stay loaded; plug-ins may
 * hold chunk tickets. Dropped items and spawned displays stay until removed.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.Chunk;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.BlockFace;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.StandInInventory;
import org.bukkit.persistence.StandInDataContainer;
import org.bukkit.plugin.Plugin;

/**
 * A flat world: block reads fall back to terrain chosen by height, while placed blocks, tile
 * entities, chunk loads, tickets and entities live in maps and a list held by each world.
 */
public final class StandInWorld implements World {
    private static final int TOP = 63, NETHER_ROOF = 127;
    private final StandInServer server;
    private final String name;
    private final Environment environment;
    private final UUID id;
    private final int minHeight, maxHeight, logicalHeight;
    private final Map<StandInBlock, StandInBlockData> blocks = new HashMap<>();
    private final Map<StandInBlock, Tile> tiles = new HashMap<>();
    private final Set<Long> loaded = new HashSet<>();
    private final Map<Long, Set<Plugin>> tickets = new HashMap<>();
    private final List<StandInEntity> entities = new ArrayList<>();
    private final WorldBorder border = new WorldBorder() {
        @Override public Location getCenter() { return new Location(StandInWorld.this, 0, 0, 0); }
        // The border always reports a centre at 0,0 and a size of 60000, unlike Paper, where these
        // follow what the world's border was last set to.
        @Override public double getSize() { return 60000; }
    };

    public StandInWorld(StandInServer server, String name, Environment environment) {
        this.server = server;
        this.name = name;
        this.environment = environment;
        // The id comes from the world name, so a world gets the same id in every run; Paper
        // instead keeps a random id stored with the world.
        this.id = UUID.nameUUIDFromBytes(("StandInWorld:" + name).getBytes(StandardCharsets.UTF_8));
        this.minHeight = environment == Environment.NORMAL ? -64 : 0;
        this.maxHeight = environment == Environment.NETHER ? 256 : 320;
        this.logicalHeight = environment == Environment.NETHER ? 128 : maxHeight - minHeight;
    }

    /** A container or spawner block's entity, kept until the block's type changes. */
    static final class Tile {
        final StandInBlock block;
        final Material type;
        final StandInInventory inventory;
        StandInDataContainer data = new StandInDataContainer();
        Tile partner;
        StandInInventory pair;
        EntityType spawned = EntityType.PIG;
        int delay = 20, minDelay = 200, maxDelay = 800, count = 4, range = 16;

        Tile(StandInBlock block, Material type, int size, String title) {
            this.block = block;
            this.type = type;
            this.inventory = size == 0 ? null : new StandInInventory(null, size, title) {
                @Override public InventoryHolder getHolder() { return new StandInBlockState.Container(block, Tile.this); }
            };
        }
    }

    /** The 54 slots of two joined chests: 0-26 are the left chest's, 27-53 the right one's. */
    private static final class DoubleInventory extends StandInInventory {
        private final Tile left, right;

        DoubleInventory(Tile left, Tile right) {
            super(null, 54, "Large Chest");
            this.left = left;
            this.right = right;
        }

        private StandInInventory half(int index) { return Objects.checkIndex(index, 54) < 27 ? left.inventory : right.inventory; }
        @Override public ItemStack getItem(int index) { return half(index).getItem(index % 27); }
        @Override public void setItem(int index, ItemStack item) { half(index).setItem(index % 27, item); }

        @Override public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
            StandInInventory scratch = new StandInInventory(null, 54, "");
            scratch.setContents(getContents());
            HashMap<Integer, ItemStack> leftover = scratch.addItem(items);
            setContents(scratch.getContents());
            return leftover;
        }

        @Override public InventoryHolder getHolder() {
            return new DoubleChest(this, new StandInBlockState.Container(left.block, left), new StandInBlockState.Container(right.block, right));
        }
    }

    Tile tile(StandInBlock block) { return tiles.get(block); }

    /** Every dropped item and spawned entity still in this world. */
    public List<StandInEntity> entities() { return entities; }

    StandInBlockData data(StandInBlock block) {
        StandInBlockData placed = blocks.get(block);
        return placed != null ? placed : StandInBlockData.of(terrain(block.getY()));
    }

    private Material terrain(int y) {
        if (y < minHeight || y >= maxHeight) return Material.VOID_AIR;
        // The stand-in has no bedrock: an unbreakable-looking barrier floor (and nether roof) takes its place.
        if (y == minHeight && environment != Environment.THE_END || environment == Environment.NETHER && y == NETHER_ROOF) return Material.BARRIER;
        if (y > TOP) return Material.AIR;
        return switch (environment) {
            case NORMAL -> y == TOP ? Material.GRASS_BLOCK : y >= TOP - 3 ? Material.DIRT : Material.STONE;
            case NETHER -> Material.NETHERRACK;
            case THE_END -> Material.END_STONE;
        };
    }

    void set(StandInBlock block, StandInBlockData data) {
        if (block.getY() < minHeight || block.getY() >= maxHeight) return;
        Material old = data(block).getMaterial(), type = data.getMaterial();
        blocks.put(block, data);
        if (old == type) return;
        Tile tile = tiles.remove(block);
        if (tile != null && tile.partner != null) {
            tile.partner.partner = null;
            tile.partner.pair = null;
        }
        tile = switch (type) {
            case CHEST, TRAPPED_CHEST -> new Tile(block, type, 27, "Chest");
            case BARREL -> new Tile(block, type, 27, "Barrel");
            case SHULKER_BOX -> new Tile(block, type, 27, "Shulker Box");
            case DISPENSER -> new Tile(block, type, 9, "Dispenser");
            case SPAWNER -> new Tile(block, type, 0, "");
            default -> null;
        };
        if (tile == null) return;
        tiles.put(block, tile);
        if (type == Material.CHEST || type == Material.TRAPPED_CHEST) join(tile);
    }

    /** A chest joins an unjoined neighbour of its type beside it (across its facing) that faces the same way. */
    private void join(Tile tile) {
        BlockFace facing = facing(tile.block);
        boolean alongX = facing == BlockFace.NORTH || facing == BlockFace.SOUTH;
        for (BlockFace side : alongX ? new BlockFace[]{BlockFace.WEST, BlockFace.EAST} : new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH}) {
            Tile other = tiles.get((StandInBlock) tile.block.getRelative(side));
            if (other == null || other.type != tile.type || other.partner != null || facing(other.block) != facing) continue;
            tile.partner = other;
            other.partner = tile;
            boolean otherFirst = side == BlockFace.WEST || side == BlockFace.NORTH;
            tile.pair = other.pair = otherFirst ? new DoubleInventory(other, tile) : new DoubleInventory(tile, other);
            return;
        }
    }

    private BlockFace facing(StandInBlock block) {
        return data(block) instanceof StandInBlockData.Directional directional ? directional.getFacing() : BlockFace.NORTH;
    }

    StandInBlockState state(StandInBlock block) {
        Tile tile = tiles.get(block);
        if (tile == null) return new StandInBlockState(block, block.getType());
        return tile.inventory == null ? new StandInBlockState.Spawner(block, tile) : new StandInBlockState.Container(block, tile);
    }

    private int highest(int x, int z, boolean motionBlocking) {
        for (int y = maxHeight - 1; y > minHeight; y--) {
            Material type = data(new StandInBlock(this, x, y, z)).getMaterial();
            if (motionBlocking ? type.isSolid() || type == Material.WATER || type == Material.LAVA : !type.isAir()) return y;
        }
        return minHeight;
    }

    private static long key(int x, int z) { return (long) x << 32 | (z & 0xFFFFFFFFL); }

    /** One chunk column of this world; loading it is all it does. */
    public record StandInChunk(StandInWorld world, int x, int z) implements Chunk {
        @Override public boolean load() {
            world.loaded.add(key(x, z));
            return true;
        }
    }

    @Override public String getName() { return name; }
    @Override public UUID getUID() { return id; }
    @Override public Environment getEnvironment() { return environment; }
    @Override public int getMinHeight() { return minHeight; }
    @Override public int getMaxHeight() { return maxHeight; }
    @Override public int getLogicalHeight() { return logicalHeight; }
    @Override public int getHighestBlockYAt(int x, int z) { return highest(x, z, false); }
    /**
     * The heightMap argument is ignored and motion-blocking rules are always used, unlike Paper,
     * which reads the height map asked for.
     */
    @Override public int getHighestBlockYAt(int x, int z, HeightMap heightMap) { return highest(x, z, true); }

    @Override public StandInBlock getBlockAt(int x, int y, int z) {
        loaded.add(key(x >> 4, z >> 4));
        return new StandInBlock(this, x, y, z);
    }

    @Override public Location getSpawnLocation() { return new Location(this, 0.5, TOP + 1, 0.5); }
    @Override public WorldBorder getWorldBorder() { return border; }

    @Override public Chunk getChunkAt(int x, int z) {
        StandInChunk chunk = new StandInChunk(this, x, z);
        chunk.load();
        return chunk;
    }

    /**
     * The future is already complete when returned, unlike Paper, where it can complete later once
     * the chunk has loaded.
     */
    @Override public CompletableFuture<Chunk> getChunkAtAsync(int x, int z) { return CompletableFuture.completedFuture(getChunkAt(x, z)); }
    @Override public boolean isChunkLoaded(int x, int z) { return loaded.contains(key(x, z)) || tickets.containsKey(key(x, z)); }

    @Override public boolean addPluginChunkTicket(int x, int z, Plugin plugin) {
        loaded.add(key(x, z));
        return tickets.computeIfAbsent(key(x, z), k -> new HashSet<>()).add(plugin);
    }

    @Override public boolean removePluginChunkTicket(int x, int z, Plugin plugin) {
        Set<Plugin> holders = tickets.get(key(x, z));
        if (holders == null || !holders.remove(plugin)) return false;
        if (holders.isEmpty()) tickets.remove(key(x, z));
        return true;
    }

    /** The plug-ins holding a ticket on a chunk. */
    public Set<Plugin> tickets(int x, int z) { return Set.copyOf(tickets.getOrDefault(key(x, z), Set.of())); }

    @Override public Item dropItemNaturally(Location location, ItemStack item) {
        StandInItem drop = new StandInItem(server, this, location, item);
        entities.add(drop);
        // Each drop is printed to the output sink, which Paper does not do.
        server.out(name + " dropped " + item.getAmount() + "x " + item.getType() + " at "
                + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ());
        return drop;
    }

    @Override public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        // Only block displays can be spawned here; Paper spawns any spawnable entity class.
        if (type != BlockDisplay.class && type != StandInBlockDisplay.class)
            throw new IllegalArgumentException("The stand-in server cannot spawn " + type.getSimpleName());
        T entity = type.cast(new StandInBlockDisplay(server, this, location));
        if (function != null) function.accept(entity);
        entities.add((StandInEntity) entity);
        return entity;
    }

    @Override public String toString() { return "StandInWorld{" + name + "}"; }
}
