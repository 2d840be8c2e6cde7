/* Stand-in for the Paper API: what pressing a dialog button does. */
package io.papermc.paper.registry.data.dialog.action;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.nbt.api.BinaryTagHolder;
import net.kyori.adventure.text.event.ClickCallback;

public interface DialogAction {
    static CustomClickAction customClick(DialogActionCallback callback, ClickCallback.Options options) {
        return new CustomClickAction.Impl(null, null, callback, options);
    }

    static CustomClickAction customClick(Key id, BinaryTagHolder additions) {
        return new CustomClickAction.Impl(id, additions, null, null);
    }

    // Either a callback to run with the response and the pressing player, or an id the server sends as a custom click event.
    interface CustomClickAction extends DialogAction {
        Key id();

        BinaryTagHolder additions();

        DialogActionCallback callback();

        ClickCallback.Options options();

        record Impl(Key id, BinaryTagHolder additions, DialogActionCallback callback, ClickCallback.Options options) implements CustomClickAction {
        }
    }
}
