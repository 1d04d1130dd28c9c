/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit.profile;

import java.util.UUID;

public interface PlayerProfile extends Cloneable {
    UUID getUniqueId();
    String getName();
    PlayerTextures getTextures();
    PlayerProfile clone();
}
