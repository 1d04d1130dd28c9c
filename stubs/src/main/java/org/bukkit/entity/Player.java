/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit.entity;

import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

/**
 * Declares only part of Paper's Player methods, so code built against this stub can call no
 * others.
 */
public interface Player extends CommandSender, OfflinePlayer {
    UUID getUniqueId();
    String getName();
    World getWorld();
    Location getLocation();
    GameMode getGameMode();
    PlayerInventory getInventory();
    void playSound(Location location, String sound, SoundCategory category, float volume, float pitch);
    void stopSound(String sound, SoundCategory category);
    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);
    void setResourcePack(UUID id, String url, byte[] hash, String prompt, boolean force);
    void kick(Component message);
    void sendPluginMessage(Plugin source, String channel, byte[] message);
}
