/* Stand-in for WorldGuard's API (no registry serves it here); not the real library. */
package com.sk89q.worldedit.util;

import java.util.Objects;

/** A position in a named world. (The real class takes an Extent; this stand-in keeps the world name.) */
public class Location {
    private final String worldName;
    private final double x;
    private final double y;
    private final double z;

    public Location(String worldName, double x, double y, double z) {
        this.worldName = Objects.requireNonNull(worldName, "worldName");
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Stand-in accessor: the name of the world this location is in. */
    public String getWorldName() { return worldName; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    @Override
    public boolean equals(Object other) {
        return other instanceof Location that && worldName.equals(that.worldName)
                && Double.compare(x, that.x) == 0 && Double.compare(y, that.y) == 0 && Double.compare(z, that.z) == 0;
    }

    @Override
    public int hashCode() { return Objects.hash(worldName, x, y, z); }

    @Override
    public String toString() { return "Location{" + worldName + ", " + x + ", " + y + ", " + z + "}"; }
}
