/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package io.papermc.paper.connection;

import org.bukkit.entity.Player;

public interface PlayerGameConnection extends PlayerCommonConnection {
    Player getPlayer();
}
