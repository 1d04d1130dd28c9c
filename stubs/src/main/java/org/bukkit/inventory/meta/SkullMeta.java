/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit.inventory.meta;

import org.bukkit.profile.PlayerProfile;

public interface SkullMeta extends ItemMeta {
    void setOwnerProfile(PlayerProfile profile);
}
