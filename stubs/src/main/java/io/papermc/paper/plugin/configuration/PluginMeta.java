/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();
    String getVersion();
    String getMainClass();
}
