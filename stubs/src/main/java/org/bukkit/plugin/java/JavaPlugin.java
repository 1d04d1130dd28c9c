/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** A plug-in's base class. The host calls init before onLoad; getResource reads from the plug-in's own jar. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private boolean enabled;
    private FileConfiguration config;
    private final java.util.Map<String, PluginCommand> commands = new java.util.HashMap<>();

    /**
     * Empty here, whereas Bukkit's constructor throws IllegalStateException unless the class was
     * loaded by the server's plug-in class loader.
     */
    public JavaPlugin() {}

    /** Host side. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader classLoader, Logger logger) {
        this.server = server; this.description = description; this.dataFolder = dataFolder; this.classLoader = classLoader; this.logger = logger;
        description.getCommands().keySet().forEach(name -> commands.put(name, new PluginCommand(name, this)));
    }
    /** Host side. */
    public final void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        if (value) onEnable(); else onDisable();
    }

    public void onLoad() {}
    public void onEnable() {}
    public void onDisable() {}

    public final String getName() { return description.getName(); }
    public final File getDataFolder() { return dataFolder; }
    public final PluginDescriptionFile getDescription() { return description; }
    public final PluginMeta getPluginMeta() { return description; }
    public Logger getLogger() { return logger; }
    public final Server getServer() { return server; }
    public final boolean isEnabled() { return enabled; }
    /**
     * An exact-key lookup in the map built by init. Bukkit lowercases the name, goes through the
     * server's command map, and also tries the plugin-name-prefixed form.
     */
    public PluginCommand getCommand(String name) { return commands.get(name); }

    public InputStream getResource(String filename) {
        java.net.URL url = classLoader.getResource(filename);
        if (url == null) return null;
        try { java.net.URLConnection connection = url.openConnection(); connection.setUseCaches(false); return connection.getInputStream(); }
        catch (IOException exception) { return null; }
    }

    public FileConfiguration getConfig() { if (config == null) reloadConfig(); return config; }

    /** config.yml in the data folder, with the jar's config.yml as its defaults. */
    public void reloadConfig() {
        YamlConfiguration fresh = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        try (InputStream stream = getResource("config.yml")) {
            if (stream != null) {
                YamlConfiguration defaults = new YamlConfiguration();
                defaults.loadFromString(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
                fresh.setDefaults(defaults);
            }
        } catch (IOException exception) { logger.warning("Cannot read the default config.yml: " + exception.getMessage()); }
        config = fresh;
    }
}
