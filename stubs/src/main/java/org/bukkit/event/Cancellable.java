/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
