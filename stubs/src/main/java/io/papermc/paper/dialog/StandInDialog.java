/* Stand-in for the Paper API: a built dialog; the stand-in server reads base() and type() to show it. */
package io.papermc.paper.dialog;

import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.type.DialogType;
import java.util.Objects;

public record StandInDialog(DialogBase base, DialogType type) implements Dialog {
    public StandInDialog {
        Objects.requireNonNull(base, "dialog base");
        Objects.requireNonNull(type, "dialog type");
    }

    // Also what the stand-in server hands to registry compose handlers; build() gives the dialog.
    public static final class Builder implements DialogRegistryEntry.Builder {
        private DialogBase base;
        private DialogType type;

        @Override
        public Builder base(DialogBase base) {
            this.base = base;
            return this;
        }

        @Override
        public Builder type(DialogType type) {
            this.type = type;
            return this;
        }

        public StandInDialog build() {
            return new StandInDialog(base, type);
        }
    }
}
