/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockPistonExtendEvent extends BlockEvent implements Cancellable {
    private final List<Block> blocks;
    private boolean cancelled;
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
    public BlockPistonExtendEvent(Block piston, List<Block> blocks) { super(piston); this.blocks = blocks; }
    public List<Block> getBlocks() { return blocks; }
}
