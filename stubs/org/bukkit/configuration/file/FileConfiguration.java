/*
 * Loads a YAML file's top-level map once, and the getters look keys up exactly, so a dotted path
 * finds nothing nested, unlike Bukkit, which walks sections.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** Stand-in for the Paper server, not its API: a YAML file's top-level settings, a missing one giving the default. */
public class FileConfiguration {

    private final Map<String, Object> values;

    public FileConfiguration(File file) {
        Map<String, Object> read = null;
        if (file.exists()) {
            try (Reader in = Files.newBufferedReader(file.toPath())) {
                read = new Yaml().load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        this.values = read == null ? Map.of() : read;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (values.get(path) instanceof List<?> items) {
            for (Object item : items) list.add(String.valueOf(item));
        }
        return list;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean fallback) {
        return values.get(path) instanceof Boolean value ? value : fallback;
    }

    public long getLong(String path, long fallback) {
        return values.get(path) instanceof Number value ? value.longValue() : fallback;
    }
}
