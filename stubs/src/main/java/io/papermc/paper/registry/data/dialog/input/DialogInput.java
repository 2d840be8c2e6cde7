/* Stand-in for the Paper API: an input field of a dialog, read back by its key. */
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

public interface DialogInput {
    String key();

    /**
     * In this stub only maxLength can be set, while Paper's text builder also sets width, initial
     * text and multiline.
     */
    static TextDialogInput.Builder text(String key, Component label) {
        return new TextDialogInput.Builder() {
            private int maxLength = 32;

            public TextDialogInput.Builder maxLength(int value) {
                maxLength = value;
                return this;
            }

            public TextDialogInput build() {
                return new TextDialogInput.Impl(key, label, maxLength);
            }
        };
    }

    static BooleanDialogInput.Builder bool(String key, Component label) {
        return new BooleanDialogInput.Builder() {
            private boolean initial;

            public BooleanDialogInput.Builder initial(boolean value) {
                initial = value;
                return this;
            }

            public DialogInput build() {
                return new BooleanDialogInput.Impl(key, label, initial);
            }
        };
    }
}
