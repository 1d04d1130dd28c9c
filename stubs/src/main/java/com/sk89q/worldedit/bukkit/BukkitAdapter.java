/* Stand-in for WorldGuard's API (no registry serves it here); not the real library. */
package com.sk89q.worldedit.bukkit;

import java.util.Objects;

import org.bukkit.World;

/** Converts Bukkit objects to their WorldEdit counterparts. */
public class BukkitAdapter {
    private BukkitAdapter() {}

    public static com.sk89q.worldedit.util.Location adapt(org.bukkit.Location location) {
        Objects.requireNonNull(location, "location");
        World world = Objects.requireNonNull(location.getWorld(), "location has no world");
        return new com.sk89q.worldedit.util.Location(world.getName(), location.getX(), location.getY(), location.getZ());
    }
}
