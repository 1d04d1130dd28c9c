/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit;

public final class Color {
    private final int argb;
    private Color(int argb) { this.argb = argb; }
    public static Color fromARGB(int argb) { return new Color(argb); }
    @Override public boolean equals(Object o) { return o instanceof Color c && c.argb == argb; }
    @Override public int hashCode() { return argb; }
    @Override public String toString() { return String.format("#%08X", argb); }
}
