/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares only part of Bukkit's Server methods, so code built against this stub can call no
 * others.
 */
public interface Server {
    String getName();
    String getVersion();
    boolean getOnlineMode();
    PluginManager getPluginManager();
    org.bukkit.inventory.ItemFactory getItemFactory();
    BukkitScheduler getScheduler();
    Messenger getMessenger();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayer(UUID id);
    World getWorld(UUID id);
    World getWorld(String name);
    List<World> getWorlds();
    boolean addRecipe(Recipe recipe);
    boolean removeRecipe(NamespacedKey key);
    PlayerProfile createPlayerProfile(UUID uniqueId, String name);
}
