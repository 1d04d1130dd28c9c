/*
 * Defines region checks for placing, using and breaking radios, plus static helpers that reach the
 * WorldGuard-backed implementation only by reflection. Because of this, the interface loads
 * without WorldGuard classes being present. When create finds WorldGuard not enabled, or loading
 * its implementation fails, it returns a guard that allows everything and reports itself
 * unavailable.
 */
package com.veltanor.pro.hook;

import com.veltanor.pro.VeltaNorPlugin;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public interface RegionGuard {

    /**
     * This only checks that WorldGuard is installed, not enabled, so it can run before WorldGuard
     * has finished enabling.
     */
    static void registerWorldGuardFlags(VeltaNorPlugin plugin) {
        if (plugin.getServer().getPluginManager().getPlugin("WorldGuard") == null) return;
        try {
            Class<?> type = Class.forName("com.veltanor.pro.hook.WorldGuardHook", true, plugin.getClass().getClassLoader());
            type.getMethod("registerFlag", VeltaNorPlugin.class).invoke(null, plugin);
        } catch (ReflectiveOperationException | LinkageError exception) {
            plugin.getLogger().warning("Could not register WorldGuard radio flags: " + exception.getMessage());
        }
    }

    static RegionGuard create(VeltaNorPlugin plugin) {
        if (!plugin.getServer().getPluginManager().isPluginEnabled("WorldGuard")) return disabled();
        try {
            Class<?> type = Class.forName("com.veltanor.pro.hook.WorldGuardHook", true, plugin.getClass().getClassLoader());
            return (RegionGuard) type.getConstructor(VeltaNorPlugin.class).newInstance(plugin);
        } catch (ReflectiveOperationException | LinkageError exception) {
            plugin.getLogger().warning("WorldGuard integration could not start and was disabled: " + exception.getMessage());
            // Falling back to the permissive guard keeps radio actions working when the
            // integration cannot start.
            return disabled();
        }
    }

    static RegionGuard disabled() {
        return new RegionGuard() {
            public boolean canPlace(Player player, Location location) { return true; }
            public boolean canUse(Player player, Location location) { return true; }
            public boolean canBreak(Player player, Location location) { return true; }
            public void reload() {}
            // available() returning false lets callers tell this guard apart from a working
            // integration.
            public boolean available() { return false; }
        };
    }

    boolean canPlace(Player player, Location location);
    boolean canUse(Player player, Location location);
    boolean canBreak(Player player, Location location);
    void reload();
    boolean available();
}
