/* Stand-in for the Paper API: a piece of a dialog's body. */
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.ItemStack;

public interface DialogBody {
    static PlainMessageDialogBody plainMessage(Component contents) {
        return plainMessage(contents, 200);
    }

    static PlainMessageDialogBody plainMessage(Component contents, int width) {
        return new PlainMessageDialogBody.Impl(contents, width);
    }

    /**
     * Only build() exists in this stub; Paper's builder also sets a description and a size.
     */
    static ItemDialogBody.Builder item(ItemStack item) {
        return () -> new ItemDialogBody.Impl(item);
    }
}
