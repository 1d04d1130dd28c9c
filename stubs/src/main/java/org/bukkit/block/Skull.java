/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataHolder;

public interface Skull extends BlockState, PersistentDataHolder {}
