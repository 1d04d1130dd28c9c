/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
}
