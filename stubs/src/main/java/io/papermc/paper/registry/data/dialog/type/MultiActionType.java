/* Stand-in for the Paper API: a dialog with a grid of buttons and an optional exit button. */
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;
import java.util.List;

public interface MultiActionType extends DialogType {
    List<ActionButton> actions();

    // Null when there is no exit button.
    ActionButton exitAction();

    int columns();

    interface Builder {
        Builder columns(int columns);

        Builder exitAction(ActionButton exitAction);

        MultiActionType build();
    }

    record Impl(List<ActionButton> actions, ActionButton exitAction, int columns) implements MultiActionType {
    }
}
