/* Stand-in for the Paper API: the vanilla dialog tags. */
package io.papermc.paper.registry.keys.tags;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.RegistryKey;
import io.papermc.paper.registry.tag.TagKey;
import net.kyori.adventure.key.Key;

public final class DialogTagKeys {
    public static final TagKey<Dialog> PAUSE_SCREEN_ADDITIONS = new TagKey.Impl<>(RegistryKey.DIALOG, Key.key("minecraft", "pause_screen_additions"));
    public static final TagKey<Dialog> QUICK_ACTIONS = new TagKey.Impl<>(RegistryKey.DIALOG, Key.key("minecraft", "quick_actions"));

    private DialogTagKeys() {
    }
}
