/* Stand-in for the Paper server: a display entity showing a block; it keeps what it is set to show. */
package standin;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;

public final class StandInBlockDisplay extends StandInEntity implements BlockDisplay {
    /**
     * Null until setBlock, where a Paper display starts out showing air.
     */
    private BlockData block;
    private Billboard billboard = Billboard.FIXED;
    private Color glowColor;
    private float viewRange = 1F;

    StandInBlockDisplay(StandInServer server, StandInWorld world, Location location) {
        super(server, world, location);
    }

    @Override public void setBlock(BlockData block) { this.block = block; }
    public BlockData getBlock() { return block; }
    @Override public void setBillboard(Billboard billboard) { this.billboard = billboard; }
    public Billboard getBillboard() { return billboard; }
    @Override public void setGlowColorOverride(Color color) { glowColor = color; }
    public Color getGlowColorOverride() { return glowColor; }
    @Override public void setViewRange(float range) { viewRange = range; }
    public float getViewRange() { return viewRange; }
    @Override String kind() { return "Block Display"; }
}
