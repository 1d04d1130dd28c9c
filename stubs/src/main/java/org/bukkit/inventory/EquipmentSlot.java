/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND }
