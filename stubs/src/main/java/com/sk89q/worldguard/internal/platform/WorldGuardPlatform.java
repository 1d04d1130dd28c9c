/* Stand-in for WorldGuard's API (no registry serves it here); not the real library. */
package com.sk89q.worldguard.internal.platform;

import com.sk89q.worldguard.protection.regions.RegionContainer;

/** The platform WorldGuard runs on. */
public interface WorldGuardPlatform {
    RegionContainer getRegionContainer();
}
