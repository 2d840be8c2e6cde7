/* Stand-in for the Paper API: adds entries to a registry's tags after they are flattened. */
package io.papermc.paper.tag;

import io.papermc.paper.plugin.lifecycle.event.registrar.Registrar;
import io.papermc.paper.registry.TypedKey;
import io.papermc.paper.registry.tag.TagKey;
import java.util.Collection;

public interface PostFlattenTagRegistrar<T> extends Registrar {
    void addToTag(TagKey<T> tagKey, Collection<TypedKey<T>> values);
}
