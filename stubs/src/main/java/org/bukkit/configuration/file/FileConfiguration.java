/* Stand-in for the Paper API: a configuration that is loaded from and saved to text files. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection implements Configuration {
    /**
     * Null is accepted here and clears the defaults; Paper rejects a null defaults configuration
     * with IllegalArgumentException.
     */
    public void setDefaults(Configuration defaults) { this.defaults = defaults; }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws FileNotFoundException, IOException, InvalidConfigurationException {
        load(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    }

    // Reads the reader to the end and closes it.
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringWriter text = new StringWriter();
        try (reader) { reader.transferTo(text); }
        loadFromString(text.toString());
    }

    public abstract String saveToString();

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
