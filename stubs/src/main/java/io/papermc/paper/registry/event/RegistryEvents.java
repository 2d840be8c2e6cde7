/* Stand-in for the Paper API: the registry event providers. */
package io.papermc.paper.registry.event;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import io.papermc.paper.registry.RegistryKey;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;

public final class RegistryEvents {
    // compose() is named "registry.compose/minecraft:dialog".
    public static final RegistryEventProvider<Dialog, DialogRegistryEntry.Builder> DIALOG = () -> new LifecycleEventType.Named<>("registry.compose/" + RegistryKey.DIALOG.key().asString());

    private RegistryEvents() {
    }
}
