/*
 * Paper bootstrap entry that hands off to the native dialog registration only when
 * DialogCapabilities reports the dialog API; otherwise it registers nothing.
 */
package com.cyrito.dialog;

import com.cyrito.compat.DialogCapabilities;

import io.papermc.paper.plugin.bootstrap.BootstrapContext;
import io.papermc.paper.plugin.bootstrap.PluginBootstrap;

/** Registers the native dialog menu only when the Paper dialog API is available. */
public final class CyritoBootstrap implements PluginBootstrap {
    @Override public void bootstrap(BootstrapContext context) {
        if(DialogCapabilities.available()) new CyritoNativeBootstrap().bootstrap(context);
    }
}
