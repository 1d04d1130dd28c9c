/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

/**
 * Only the placed block, the item in hand and the player are kept; Bukkit's event also holds the
 * replaced state, the block placed against, the hand and a build flag.
 */
public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private final Player player;
    private final ItemStack itemInHand;
    private boolean cancelled;
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
    public BlockPlaceEvent(Block placed, ItemStack itemInHand, Player player) { super(placed); this.itemInHand = itemInHand; this.player = player; }
    public Player getPlayer() { return player; }
    public ItemStack getItemInHand() { return itemInHand; }
    public Block getBlockPlaced() { return getBlock(); }
}
