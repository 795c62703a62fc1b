package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** Stand-in for the Paper server, not its API: what a plugin.yml says of its plugin. */
public class PluginDescriptionFile {

    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream pluginYml) {
        this.yaml = new Yaml().load(pluginYml);
    }

    public String getName() {
        return String.valueOf(yaml.get("name"));
    }

    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    public String getMain() {
        return String.valueOf(yaml.get("main"));
    }

    /** The commands by name; an empty map when none are declared. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getCommands() {
        Object commands = yaml.get("commands");
        return commands instanceof Map ? (Map<String, Object>) commands : Map.of();
    }
}
