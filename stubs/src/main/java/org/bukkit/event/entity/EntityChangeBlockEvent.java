/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityChangeBlockEvent extends Event implements Cancellable {
    private final Block block;
    private boolean cancelled;
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
    public EntityChangeBlockEvent(Block block) { this.block = block; }
    public Block getBlock() { return block; }
}
