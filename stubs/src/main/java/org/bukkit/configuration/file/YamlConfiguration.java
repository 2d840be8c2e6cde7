/* Stand-in for the Paper API: a configuration read and written as YAML through SnakeYAML. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Comments in the YAML text are dropped on load and never written back, whereas Paper keeps them
 * by default.
 */
public class YamlConfiguration extends FileConfiguration {
    private static final Logger LOG = Logger.getLogger(YamlConfiguration.class.getName());
    private static final String TYPE = "==";

    private static Yaml yaml() {
        LoaderOptions load = new LoaderOptions();
        // Only the code point limit is raised; Paper also lifts SnakeYAML's limit on aliases for
        // collections, so text with many aliases can fail to load here but not there.
        load.setCodePointLimit(Integer.MAX_VALUE);
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setSplitLines(false);
        return new Yaml(new SafeConstructor(load), new Representer(dump), dump, load);
    }

    public String saveToString() {
        Object tree = plain(this);
        return ((Map<?, ?>) tree).isEmpty() ? "" : yaml().dump(tree);
    }

    // Replaces the contents only when the whole text parses.
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object tree;
        try {
            tree = yaml().load(contents);
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
        if (tree != null && !(tree instanceof Map)) throw new InvalidConfigurationException("Top level is not a mapping", null);
        Map<String, Object> revived = new LinkedHashMap<>();
        if (tree != null) ((Map<?, ?>) tree).forEach((k, v) -> revived.put(String.valueOf(k), revive(v)));
        map.clear();
        revived.forEach(this::set);
    }

    // Sections and serializable objects become plain maps, a serializable one tagged "==" with its class name.
    private static Object plain(Object value) {
        if (value instanceof ConfigurationSection section) value = section.getValues(false);
        if (value instanceof ConfigurationSerializable object) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put(TYPE, object.getClass().getName());
            object.serialize().forEach((k, v) -> out.put(k, plain(v)));
            return out;
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> out = new LinkedHashMap<>();
            map.forEach((k, v) -> out.put(String.valueOf(k), plain(v)));
            return out;
        }
        if (value instanceof Object[] array) value = Arrays.asList(array);
        if (value instanceof Collection<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object o : list) out.add(plain(o));
            return out;
        }
        if (value instanceof Enum<?> e) return e.name();
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) return value;
        return value.toString();
    }

    // Maps tagged "==" are rebuilt bottom-up through the class's static deserialize(Map) (given the map without "==").
    private static Object revive(Object value) {
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object o : list) out.add(revive(o));
            return out;
        }
        if (!(value instanceof Map<?, ?> map)) return value;
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(String.valueOf(k), revive(v)));
        if (!(out.get(TYPE) instanceof String name)) return out;
        Map<String, Object> fields = new LinkedHashMap<>(out);
        fields.remove(TYPE);
        try {
            // Paper also resolves registered aliases and accepts valueOf(Map) or a Map
            // constructor, and an unknown class makes the load fail; here only deserialize(Map) is
            // tried and a failure keeps the plain map.
            Class<?> type = Class.forName(name, false, YamlConfiguration.class.getClassLoader());
            if (ConfigurationSerializable.class.isAssignableFrom(type)) {
                Object object = type.getMethod("deserialize", Map.class).invoke(null, fields);
                if (object != null) return object;
            }
            LOG.warning("Cannot deserialize " + name + "; the entry is kept as a plain map");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            LOG.log(Level.WARNING, "Cannot deserialize " + name + "; the entry is kept as a plain map", e);
        }
        return out;
    }

    // Logs a missing or unreadable file and returns an empty configuration.
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException e) {
            LOG.warning("Cannot load " + file + ": no such file");
        } catch (IOException | InvalidConfigurationException e) {
            LOG.log(Level.SEVERE, "Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            LOG.log(Level.SEVERE, "Cannot load configuration from reader: " + e.getMessage());
        }
        return config;
    }
}
