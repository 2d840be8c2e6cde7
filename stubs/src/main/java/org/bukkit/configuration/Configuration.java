/* Stand-in for the Paper API: a root configuration that can fall back to a defaults configuration. */
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
    void setDefaults(Configuration defaults);
}
