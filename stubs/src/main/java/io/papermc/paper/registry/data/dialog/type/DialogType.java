/* Stand-in for the Paper API: the kind of a dialog, which decides its buttons. */
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;
import java.util.List;

public interface DialogType {
    /**
     * Only multiAction exists in this stub; Paper also builds notice, confirmation, dialog-list
     * and server-links types.
     */
    static MultiActionType.Builder multiAction(List<ActionButton> actions) {
        List<ActionButton> buttons = List.copyOf(actions);
        return new MultiActionType.Builder() {
            private int columns = 2;
            private ActionButton exitAction;

            public MultiActionType.Builder columns(int value) {
                columns = value;
                return this;
            }

            public MultiActionType.Builder exitAction(ActionButton value) {
                exitAction = value;
                return this;
            }

            public MultiActionType build() {
                return new MultiActionType.Impl(buttons, exitAction, columns);
            }
        };
    }
}
