/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit.inventory;

import java.util.Objects;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;
    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }
    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    /** A copy: changes reach the stack only through setItemMeta. Air has no meta. */
    public ItemMeta getItemMeta() { return type.isAir() ? null : meta != null ? meta.clone() : Bukkit.getItemFactory().getItemMeta(type); }
    /**
     * This stub always returns true, whereas Bukkit returns false when the meta cannot be applied
     * to this item type.
     */
    public boolean setItemMeta(ItemMeta value) { meta = value == null ? null : value.clone(); return true; }
    public boolean isSimilar(ItemStack other) { return other != null && other.type == type && Objects.equals(getItemMeta(), other.getItemMeta()); }
    @Override public ItemStack clone() { ItemStack copy = new ItemStack(type, amount); copy.meta = meta == null ? null : meta.clone(); return copy; }
    @Override public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }
    @Override public int hashCode() { return Objects.hash(type, amount); }
    @Override public String toString() { return amount + " x " + type + (meta == null ? "" : " " + meta); }
}
