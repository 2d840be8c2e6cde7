/* Stand-in for the Paper API: an object that YAML stores as a map; the class also needs static deserialize(Map). */
package org.bukkit.configuration.serialization;

import java.util.Map;

public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
