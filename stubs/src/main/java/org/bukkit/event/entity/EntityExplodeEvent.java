/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Bukkit's event extends EntityEvent with the exploding entity and a yield; this stub holds
 * neither.
 */
public class EntityExplodeEvent extends Event implements Cancellable {
    private final Location location;
    private final List<Block> blocks;
    private boolean cancelled;
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
    public EntityExplodeEvent(Location location, List<Block> blocks) { this.location = location; this.blocks = blocks; }
    public Location getLocation() { return location; }
    public List<Block> blockList() { return blocks; }
}
