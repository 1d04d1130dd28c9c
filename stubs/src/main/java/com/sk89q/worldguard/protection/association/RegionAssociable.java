/* Stand-in for WorldGuard's API (no registry serves it here); not the real library. */
package com.sk89q.worldguard.protection.association;

/** Something that can be associated with regions, such as a player. */
public interface RegionAssociable {
}
