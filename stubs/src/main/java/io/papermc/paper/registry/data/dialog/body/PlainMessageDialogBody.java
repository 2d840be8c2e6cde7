/* Stand-in for the Paper API: a text line in a dialog's body. */
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

public interface PlainMessageDialogBody extends DialogBody {
    Component contents();

    int width();

    record Impl(Component contents, int width) implements PlainMessageDialogBody {
    }
}
