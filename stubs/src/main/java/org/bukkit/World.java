/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Declares only part of Bukkit's World methods, so code built against this stub can call no
 * others.
 */
public interface World {
    String getName();
    UUID getUID();
    List<Player> getPlayers();
    Block getBlockAt(int x, int y, int z);
    Block getBlockAt(Location location);
    boolean isChunkLoaded(int x, int z);
    Item dropItemNaturally(Location location, ItemStack item);
    Entity getEntity(UUID id);
    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function);
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);
    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type);
}
