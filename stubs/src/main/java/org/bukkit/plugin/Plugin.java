/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin {
    String getName();
    File getDataFolder();
    PluginDescriptionFile getDescription();
    PluginMeta getPluginMeta();
    Logger getLogger();
    Server getServer();
    boolean isEnabled();
}
