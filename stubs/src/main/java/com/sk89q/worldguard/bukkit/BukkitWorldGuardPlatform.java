/* Stand-in for WorldGuard's API (no registry serves it here); not the real library. */
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.regions.RegionContainer;

/** The Bukkit platform: owns the one region container. */
public class BukkitWorldGuardPlatform implements WorldGuardPlatform {
    private final RegionContainer regionContainer = new RegionContainer();

    @Override
    public RegionContainer getRegionContainer() { return regionContainer; }
}
