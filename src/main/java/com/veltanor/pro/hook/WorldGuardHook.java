/*
 * Implements the region guard on top of WorldGuard. Three custom state flags, each defaulting to
 * allow, are kept in static fields, and each check combines WorldGuard's build test with the
 * matching flag. Flags come from registerFlag, and a null flag is skipped in checks. reload() sets
 * the availability switch from config and from WorldGuard's enabled state; until it first runs,
 * every check allows.
 */
package com.veltanor.pro.hook;

import com.veltanor.pro.VeltaNorPlugin;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.flags.registry.FlagConflictException;
import com.sk89q.worldguard.protection.regions.RegionQuery;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class WorldGuardHook implements RegionGuard {

    /**
     * These fields stay null until registerFlag runs, and a field also stays null when its name is
     * already taken by a flag of another type.
     */
    public static StateFlag RADIO_PLACE_FLAG;
    public static StateFlag RADIO_USE_FLAG;
    public static StateFlag RADIO_BREAK_FLAG;

    private final VeltaNorPlugin plugin;
    private boolean available;

    public WorldGuardHook(VeltaNorPlugin plugin) {
        this.plugin = plugin;
    }

    public static void registerFlag(VeltaNorPlugin plugin) {
        // This returns only when WorldGuard is neither enabled nor installed.
        if (!plugin.getServer().getPluginManager().isPluginEnabled("WorldGuard") && plugin.getServer().getPluginManager().getPlugin("WorldGuard") == null) return;
        RADIO_PLACE_FLAG = registerStateFlag(plugin, "proximity-radio-place");
        RADIO_USE_FLAG = registerStateFlag(plugin, "proximity-radio-use");
        RADIO_BREAK_FLAG = registerStateFlag(plugin, "proximity-radio-break");
    }

    private static StateFlag registerStateFlag(VeltaNorPlugin plugin, String name) {
        try {
            // A default of true means regions that never set the flag allow the action.
            StateFlag flag = new StateFlag(name, true);
            WorldGuard.getInstance().getFlagRegistry().register(flag);
            return flag;
        } catch (FlagConflictException exception) {
            Flag<?> existing = WorldGuard.getInstance().getFlagRegistry().get(name);
            if (existing instanceof StateFlag state) {
                return state;
            }
            plugin.getLogger().severe("WorldGuard flag '" + name + "' has an incompatible type.");
            return null;
        }
    }

    @Override
    public void reload() {
        // The switch is on only when the config key (default true) is set and WorldGuard is
        // enabled.
        available = plugin.getConfig().getBoolean("integrations.worldguard.enabled", true) && plugin.getServer().getPluginManager().isPluginEnabled("WorldGuard");
    }

    @Override
    public boolean canPlace(Player player, Location location) {
        return test(player, location, RADIO_PLACE_FLAG, true);
    }

    @Override
    public boolean canUse(Player player, Location location) {
        // Using a radio skips the build test, so only the use flag can deny it.
        return test(player, location, RADIO_USE_FLAG, false);
    }

    @Override
    public boolean canBreak(Player player, Location location) {
        return test(player, location, RADIO_BREAK_FLAG, true);
    }

    private boolean test(Player player, Location location, StateFlag actionFlag, boolean requireBuild) {
        if (!available) return true;
        // Admin bypass defaults to on, letting holders of the admin permission skip every region
        // check.
        if (plugin.getConfig().getBoolean("integrations.worldguard.admin-bypass", true) && player.hasPermission("veltanor.admin")) return true;
        try {
            LocalPlayer localPlayer = WorldGuardPlugin.inst().wrapPlayer(player);
            RegionQuery query = WorldGuard.getInstance().getPlatform().getRegionContainer().createQuery();
            com.sk89q.worldedit.util.Location adapted = BukkitAdapter.adapt(location);
            // For example, placing where build is denied returns false whatever the flag says,
            // while use with a null flag returns true.
            return (!requireBuild || query.testBuild(adapted, localPlayer)) && (actionFlag == null || query.testState(adapted, localPlayer, actionFlag));
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("WorldGuard check failed safely: " + exception.getMessage());
            // A WorldGuard runtime failure denies the action instead of allowing it.
            return false;
        }
    }

    @Override
    public boolean available() {
        return available;
    }
}
