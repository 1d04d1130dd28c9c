/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public interface PluginMessageListener {
    void onPluginMessageReceived(@NotNull String channel, @NotNull Player player, byte @NotNull [] message);
}
