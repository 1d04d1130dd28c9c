/* Stand-in for WorldGuard's API (no registry serves it here); not the real library. */
package com.sk89q.worldguard;

import java.util.UUID;

import com.sk89q.worldguard.protection.association.RegionAssociable;

/** A player as WorldGuard sees it. */
public interface LocalPlayer extends RegionAssociable {
    UUID getUniqueId();
}
