/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit.profile;

public interface PlayerProfile extends Cloneable {
    PlayerTextures getTextures();
    PlayerProfile clone();
}
