/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit.block.data;

public interface BlockData {
}
