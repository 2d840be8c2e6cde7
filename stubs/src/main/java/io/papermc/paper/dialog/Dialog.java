/* Stand-in for the Paper API: a dialog a player can be shown. */
package io.papermc.paper.dialog;

import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import java.util.function.Consumer;
import net.kyori.adventure.dialog.DialogLike;

public interface Dialog extends DialogLike {
    static Dialog create(Consumer<RegistryBuilderFactory<Dialog, ? extends DialogRegistryEntry.Builder>> value) {
        StandInDialog.Builder builder = new StandInDialog.Builder();
        value.accept(() -> builder);
        return builder.build();
    }
}
