/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package io.papermc.paper.event.player;

import io.papermc.paper.connection.PlayerCommonConnection;
import io.papermc.paper.dialog.DialogResponseView;
import net.kyori.adventure.key.Key;
import org.bukkit.event.Event;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the click key, connection and optional response, but has none of the handler lists that
 * Bukkit events carry.
 */
public class PlayerCustomClickEvent extends Event {
    private final Key identifier;
    private final PlayerCommonConnection connection;
    private final DialogResponseView response;
    public PlayerCustomClickEvent(Key identifier, PlayerCommonConnection connection, @Nullable DialogResponseView response) { this.identifier = identifier; this.connection = connection; this.response = response; }
    public Key getIdentifier() { return identifier; }
    public PlayerCommonConnection getCommonConnection() { return connection; }
    public @Nullable DialogResponseView getDialogResponseView() { return response; }
}
