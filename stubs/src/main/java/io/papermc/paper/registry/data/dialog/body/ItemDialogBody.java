/* Stand-in for the Paper API: an item shown in a dialog's body. */
package io.papermc.paper.registry.data.dialog.body;

import org.bukkit.inventory.ItemStack;

public interface ItemDialogBody extends DialogBody {
    ItemStack item();

    interface Builder {
        ItemDialogBody build();
    }

    record Impl(ItemStack item) implements ItemDialogBody {
    }
}
