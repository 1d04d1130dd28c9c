/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
