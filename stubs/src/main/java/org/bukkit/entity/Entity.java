/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataHolder;

public interface Entity extends PersistentDataHolder {
    UUID getUniqueId();
    World getWorld();
    Location getLocation();
    boolean teleport(Location location);
    boolean isValid();
    void remove();
    boolean isPersistent();
    void setPersistent(boolean persistent);
    boolean isInvulnerable();
    void setInvulnerable(boolean invulnerable);
}
