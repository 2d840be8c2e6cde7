/* Stand-in for the Paper API: names a server registry. */
package io.papermc.paper.registry;

import io.papermc.paper.dialog.Dialog;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

public interface RegistryKey<T> extends Keyed {
    RegistryKey<Dialog> DIALOG = new Impl<>(Key.key("minecraft", "dialog"));

    record Impl<T>(Key key) implements RegistryKey<T> {
    }
}
