/* Stand-in for WorldGuard's API (no registry serves it here); not the real library. */
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.LocalPlayer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** The WorldGuard plugin object. */
public class WorldGuardPlugin extends JavaPlugin {
    private static volatile WorldGuardPlugin instance;

    public WorldGuardPlugin() {
        super();
        synchronized (WorldGuardPlugin.class) {
            instance = this;
        }
    }

    /** The plugin instance: the last one constructed, or a new one created on first use. */
    public static WorldGuardPlugin inst() {
        WorldGuardPlugin current = instance;
        if (current != null) return current;
        synchronized (WorldGuardPlugin.class) {
            if (instance == null) new WorldGuardPlugin(); // the constructor stores itself
            return instance;
        }
    }

    public LocalPlayer wrapPlayer(Player player) {
        return new BukkitPlayer(player);
    }
}
