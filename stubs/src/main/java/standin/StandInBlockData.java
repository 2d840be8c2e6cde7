/* Stand-in for the Paper server: a block type with its properties; blocks that face somewhere carry a facing. */
package standin;

import java.util.Locale;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

public class StandInBlockData implements BlockData {
    private static final Set<String> FACING = Set.of("CHEST", "TRAPPED_CHEST", "ENDER_CHEST", "BARREL", "DISPENSER", "DROPPER",
            "HOPPER", "PISTON", "STICKY_PISTON", "SHULKER_BOX", "LECTERN", "ANVIL", "BELL", "CAMPFIRE", "SOUL_CAMPFIRE",
            "OAK_DOOR", "IRON_DOOR", "LIME_BED", "RED_BED", "TRIPWIRE_HOOK", "LEVER", "COMPARATOR");
    private final Material material;

    public StandInBlockData(Material material) {
        this.material = material;
    }

    /** The default data of a block type, with a facing (NORTH) where the block has one. */
    public static StandInBlockData of(Material material) {
        // Only these types get a NORTH facing; on Paper, furnaces, stairs and other directional
        // types carry one too.
        return FACING.contains(material.name()) ? new Directional(material, BlockFace.NORTH) : new StandInBlockData(material);
    }

    public Material getMaterial() { return material; }

    StandInBlockData copy() { return new StandInBlockData(material); }

    /**
     * Compares only type and facing; Paper compares every block property.
     */
    @Override public boolean equals(Object o) { return o instanceof StandInBlockData d && d.toString().equals(toString()); }
    @Override public int hashCode() { return toString().hashCode(); }
    @Override public String toString() { return "minecraft:" + material.name().toLowerCase(Locale.ROOT); }

    public static final class Directional extends StandInBlockData {
        private BlockFace facing;

        public Directional(Material material, BlockFace facing) {
            super(material);
            this.facing = facing;
        }

        public BlockFace getFacing() { return facing; }
        public void setFacing(BlockFace facing) { this.facing = facing; }
        @Override StandInBlockData copy() { return new Directional(getMaterial(), facing); }
        @Override public String toString() { return super.toString() + "[facing=" + facing.name().toLowerCase(Locale.ROOT) + "]"; }
    }
}
