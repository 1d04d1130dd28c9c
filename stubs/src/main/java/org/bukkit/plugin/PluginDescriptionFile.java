/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** plugin.yml: name, version, main, commands and permissions with their defaults. */
public final class PluginDescriptionFile implements PluginMeta {
    private final Map<String, Object> values;
    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        // Bukkit's constructor throws a checked InvalidDescriptionException instead, and it also
        // rejects a plugin.yml with no version, which this stub lets default to an empty string.
        if (!(loaded instanceof Map<?, ?> map) || map.get("name") == null || map.get("main") == null) throw new IllegalArgumentException("plugin.yml needs a name and a main class");
        values = (Map<String, Object>) map;
    }
    public String getName() { return String.valueOf(values.get("name")); }
    public String getVersion() { return String.valueOf(values.getOrDefault("version", "")); }
    public String getMainClass() { return String.valueOf(values.get("main")); }
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() { return values.get("commands") instanceof Map<?, ?> map ? (Map<String, Map<String, Object>>) map : new LinkedHashMap<>(); }
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getPermissions() { return values.get("permissions") instanceof Map<?, ?> map ? (Map<String, Map<String, Object>>) map : new LinkedHashMap<>(); }
}
