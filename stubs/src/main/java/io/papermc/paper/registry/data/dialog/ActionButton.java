/* Stand-in for the Paper API: a dialog button: label, tooltip, width and what a press does. */
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;
import net.kyori.adventure.text.Component;

public interface ActionButton {
    Component label();

    Component tooltip();

    int width();

    // Null for a button that only closes the dialog.
    DialogAction action();

    static ActionButton create(Component label, Component tooltip, int width, DialogAction action) {
        return new Impl(label, tooltip, width, action);
    }

    static Builder builder(Component label) {
        return new Builder() {
            private int width = 150;
            private DialogAction action;

            public Builder width(int value) {
                width = value;
                return this;
            }

            public Builder action(DialogAction value) {
                action = value;
                return this;
            }

            // The tooltip is always null in this stub, because this builder has no tooltip setter,
            // while Paper's builder offers tooltip().
            public ActionButton build() {
                return create(label, null, width, action);
            }
        };
    }

    interface Builder {
        Builder width(int width);

        Builder action(DialogAction action);

        ActionButton build();
    }

    record Impl(Component label, Component tooltip, int width, DialogAction action) implements ActionButton {
    }
}
