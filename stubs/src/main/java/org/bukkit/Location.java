/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit;

import java.util.Objects;
import org.bukkit.block.Block;

/**
 * A world and three coordinates, without the yaw and pitch that a Bukkit Location carries and
 * compares in equals.
 */
public class Location implements Cloneable {
    private World world;
    private double x, y, z;
    public Location(World world, double x, double y, double z) { this.world = world; this.x = x; this.y = y; this.z = z; }
    public World getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Block getBlock() { return world.getBlockAt(this); }
    public Location add(double dx, double dy, double dz) { x += dx; y += dy; z += dz; return this; }
    public double distanceSquared(Location other) {
        if (other == null || other.world == null || world == null || !other.world.equals(world)) throw new IllegalArgumentException("Cannot measure distance between worlds");
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }
    @Override public Location clone() { return new Location(world, x, y, z); }
    @Override public boolean equals(Object o) { return o instanceof Location l && Objects.equals(world, l.world) && x == l.x && y == l.y && z == l.z; }
    @Override public int hashCode() { return Objects.hash(world, x, y, z); }
    /**
     * Prints only the coordinates, to two decimals, not Bukkit's field-by-field form.
     */
    @Override public String toString() { return String.format(java.util.Locale.ROOT, "%.2f %.2f %.2f", x, y, z); }
}
