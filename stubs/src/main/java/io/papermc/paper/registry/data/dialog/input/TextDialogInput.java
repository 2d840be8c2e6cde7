/* Stand-in for the Paper API: a text field of a dialog. */
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

public interface TextDialogInput extends DialogInput {
    Component label();

    int maxLength();

    interface Builder {
        Builder maxLength(int maxLength);

        TextDialogInput build();
    }

    record Impl(String key, Component label, int maxLength) implements TextDialogInput {
    }
}
