/* Stand-in for the Paper API: a checkbox of a dialog. */
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

public interface BooleanDialogInput extends DialogInput {
    Component label();

    boolean initial();

    interface Builder {
        Builder initial(boolean initial);

        // Paper returns BooleanDialogInput; the plug-in needs DialogInput here (it collects into List<DialogInput>).
        DialogInput build();
    }

    record Impl(String key, Component label, boolean initial) implements BooleanDialogInput {
    }
}
