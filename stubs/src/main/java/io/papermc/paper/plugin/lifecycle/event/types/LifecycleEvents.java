/* Stand-in for the Paper API: the lifecycle event types plug-ins register handlers for. */
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.bootstrap.BootstrapContext;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.registry.RegistryKey;
import io.papermc.paper.tag.PostFlattenTagRegistrar;

public final class LifecycleEvents {
    /**
     * Here this is a bare name record; in Paper the server implementation supplies the event type.
     */
    public static final LifecycleEventType.Prioritizable<LifecycleEventOwner, ReloadableRegistrarEvent<Commands>> COMMANDS = new LifecycleEventType.Named<>("commands");

    // postFlatten(key) is named "tags.post_flatten/<registry key>".
    public static final TagEventTypeProvider TAGS = new TagEventTypeProvider() {
        @Override
        public <T> LifecycleEventType.Prioritizable<BootstrapContext, ReloadableRegistrarEvent<PostFlattenTagRegistrar<T>>> postFlatten(RegistryKey<T> registryKey) {
            return new LifecycleEventType.Named<>("tags.post_flatten/" + registryKey.key().asString());
        }
    };

    private LifecycleEvents() {
    }
}
