/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit.block;

public interface BlockState {
    boolean update(boolean force, boolean applyPhysics);
}
