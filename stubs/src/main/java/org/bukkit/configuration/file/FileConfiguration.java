// Stand-in for the Paper 1.21 server API, which no reachable registry serves; written from the plug-in's calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A flat YAML map: paths are top-level keys. */
public class FileConfiguration {
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** A missing or empty file gives an empty configuration. */
    public static FileConfiguration load(final File file) {
        final FileConfiguration configuration = new FileConfiguration();
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath())) {
                final Map<String, Object> loaded = new Yaml().load(reader);
                if (loaded != null) {
                    configuration.values.putAll(loaded);
                }
            } catch (final IOException exception) {
                // A read failure throws here; Bukkit's YamlConfiguration.loadConfiguration instead
                // logs the error and returns the empty configuration.
                throw new UncheckedIOException(exception);
            }
        }
        return configuration;
    }

    public boolean isInt(final String path) {
        return values.get(path) instanceof Integer;
    }

    public int getInt(final String path, final int defaultValue) {
        return values.get(path) instanceof Number number ? number.intValue() : defaultValue;
    }

    public void set(final String path, final Object value) {
        values.put(path, value);
    }

    public void save(final File file) {
        final DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer writer = Files.newBufferedWriter(file.toPath())) {
            new Yaml(options).dump(values, writer);
        } catch (final IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
