/* Stand-in for the Paper API: keys of dialog registry entries. */
package io.papermc.paper.registry.keys;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.RegistryKey;
import io.papermc.paper.registry.TypedKey;
import net.kyori.adventure.key.Key;

public final class DialogKeys {
    public static TypedKey<Dialog> create(Key key) {
        return new TypedKey.Impl<>(key, RegistryKey.DIALOG);
    }

    private DialogKeys() {
    }
}
