/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final Block clicked;
    private final EquipmentSlot hand;
    private boolean cancelled;
    public boolean isCancelled() { return cancelled; }
    /**
     * This stub only stores a flag, whereas Bukkit's setCancelled sets both the block-use and
     * item-use results to deny.
     */
    public void setCancelled(boolean cancel) { cancelled = cancel; }
    public PlayerInteractEvent(Player player, Action action, Block clicked, EquipmentSlot hand) { super(player); this.action = action; this.clicked = clicked; this.hand = hand; }
    public Action getAction() { return action; }
    public Block getClickedBlock() { return clicked; }
    public EquipmentSlot getHand() { return hand; }
}
