/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

public final class PluginMessageListenerRegistration {
    private final Plugin plugin;
    private final PluginMessageListener listener;
    public PluginMessageListenerRegistration(Plugin plugin, String channel, PluginMessageListener listener) { this.plugin = plugin; this.listener = listener; }
    public Plugin getPlugin() { return plugin; }
    public PluginMessageListener getListener() { return listener; }
}
