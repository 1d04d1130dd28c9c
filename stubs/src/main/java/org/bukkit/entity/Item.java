/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();
}
