/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit.configuration.file;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/** YAML files through SnakeYAML: block style, a "# " header, defaults written when copyDefaults is on. */
public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() { return options; }

    /** A missing or unreadable file gives an empty configuration, as in Bukkit. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration configuration = new YamlConfiguration();
        if (!file.isFile()) return configuration;
        try { configuration.load(file); }
        catch (Exception exception) { Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, exception); }
        return configuration;
    }

    @Override public void loadFromString(String contents) {
        map.clear();
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        // A top level that is not a map silently leaves the configuration empty here, where Bukkit
        // throws InvalidConfigurationException.
        if (loaded instanceof Map<?, ?> root) root.forEach((key, value) -> map.put(String.valueOf(key), wrap(value)));
    }

    @Override public String saveToString() {
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        Map<String, Object> values = new LinkedHashMap<>();
        if (options.copyDefaults() && defaults != null) values.putAll(defaults.toMap());
        values.putAll(toMap());
        String body = values.isEmpty() ? "" : new Yaml(new Representer(dumper), dumper).dump(values);
        StringBuilder header = new StringBuilder();
        if (!options.header().isEmpty()) for (String line : options.header().split("\\n", -1)) header.append("# ").append(line).append('\n');
        return header + body;
    }
}
