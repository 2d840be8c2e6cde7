/* Stand-in for the Paper API: what every dialog has: titles, body, inputs and close behaviour. */
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import java.util.List;
import net.kyori.adventure.text.Component;

public interface DialogBase {
    Component title();

    Component externalTitle();

    boolean canCloseWithEscape();

    boolean pause();

    DialogAfterAction afterAction();

    List<DialogBody> body();

    List<DialogInput> inputs();

    static Builder builder(Component title) {
        return new Builder() {
            private Component externalTitle;
            private boolean canCloseWithEscape = true;
            private boolean pause = true;
            private DialogAfterAction afterAction = DialogAfterAction.CLOSE;
            private List<DialogBody> body = List.of();
            private List<DialogInput> inputs = List.of();

            public Builder externalTitle(Component value) {
                externalTitle = value;
                return this;
            }

            public Builder canCloseWithEscape(boolean value) {
                canCloseWithEscape = value;
                return this;
            }

            public Builder pause(boolean value) {
                pause = value;
                return this;
            }

            public Builder afterAction(DialogAfterAction value) {
                afterAction = value;
                return this;
            }

            public Builder body(List<? extends DialogBody> value) {
                body = List.copyOf(value);
                return this;
            }

            public Builder inputs(List<? extends DialogInput> value) {
                inputs = List.copyOf(value);
                return this;
            }

            public DialogBase build() {
                return new Impl(title, externalTitle, canCloseWithEscape, pause, afterAction, body, inputs);
            }
        };
    }

    /**
     * Only CLOSE exists in this stub; Paper also defines NONE and WAIT_FOR_RESPONSE.
     */
    enum DialogAfterAction { CLOSE }

    interface Builder {
        Builder externalTitle(Component externalTitle);

        Builder canCloseWithEscape(boolean canCloseWithEscape);

        Builder pause(boolean pause);

        Builder afterAction(DialogAfterAction afterAction);

        Builder body(List<? extends DialogBody> body);

        Builder inputs(List<? extends DialogInput> inputs);

        DialogBase build();
    }

    record Impl(Component title, Component externalTitle, boolean canCloseWithEscape, boolean pause, DialogAfterAction afterAction,
                List<DialogBody> body, List<DialogInput> inputs) implements DialogBase {
    }
}
