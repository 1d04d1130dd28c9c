/* Stand-in for WorldGuard's API (no registry serves it here); not the real library. */
package com.sk89q.worldguard;

import com.sk89q.worldguard.bukkit.BukkitWorldGuardPlatform;
import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;
import com.sk89q.worldguard.protection.flags.registry.SimpleFlagRegistry;

/** Entry point to WorldGuard's flag registry and platform. */
public final class WorldGuard {
    private static final WorldGuard INSTANCE = new WorldGuard();

    private final FlagRegistry flagRegistry = new SimpleFlagRegistry();
    private final WorldGuardPlatform platform = new BukkitWorldGuardPlatform();

    private WorldGuard() {}

    public static WorldGuard getInstance() { return INSTANCE; }

    public FlagRegistry getFlagRegistry() { return flagRegistry; }

    public WorldGuardPlatform getPlatform() { return platform; }
}
