/* Stand-in for the Paper server: a dropped item stack lying where it was dropped. */
package standin;

import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public final class StandInItem extends StandInEntity implements Item {
    private final ItemStack item;

    StandInItem(StandInServer server, StandInWorld world, Location location, ItemStack item) {
        super(server, world, location);
        this.item = item.clone();
    }

    public ItemStack getItemStack() { return item.clone(); }
    @Override String kind() { return "Item"; }
}
