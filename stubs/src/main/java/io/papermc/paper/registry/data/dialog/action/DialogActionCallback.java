/* Stand-in for the Paper API: code run when a dialog button with a callback is pressed. */
package io.papermc.paper.registry.data.dialog.action;

import io.papermc.paper.dialog.DialogResponseView;
import net.kyori.adventure.audience.Audience;

public interface DialogActionCallback {
    void accept(DialogResponseView response, Audience audience);
}
