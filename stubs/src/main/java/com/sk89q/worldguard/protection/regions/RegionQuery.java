/* Stand-in for WorldGuard's API (no registry serves it here); not the real library. */
package com.sk89q.worldguard.protection.regions;

import java.util.List;
import java.util.Objects;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.protection.association.RegionAssociable;
import com.sk89q.worldguard.protection.flags.StateFlag;

import org.jetbrains.annotations.Nullable;

/** Answers permission and flag questions from the regions that contain a location. */
public class RegionQuery {
    private final RegionContainer container;

    RegionQuery(RegionContainer container) {
        this.container = container;
    }

    /**
     * True when no region contains the location; otherwise the associable must be a LocalPlayer who is a member of
     * at least one containing region, and none of the flags may be DENY in a containing region.
     */
    public boolean testBuild(Location location, RegionAssociable associable, StateFlag... flags) {
        List<ProtectedCuboidRegion> regions = regionsAt(location);
        if (regions.isEmpty()) return true;
        if (!(associable instanceof LocalPlayer player) || player.getUniqueId() == null) return false;
        boolean member = regions.stream().anyMatch(region -> region.members.contains(player.getUniqueId()));
        if (!member) return false;
        for (StateFlag flag : flags) {
            if (anyDeny(regions, Objects.requireNonNull(flag, "flag"))) return false;
        }
        return true;
    }

    /**
     * For each flag: DENY in any containing region fails; otherwise ALLOW in some containing region passes, and
     * with the flag unset everywhere its default decides (a null default fails). All flags must pass.
     */
    public boolean testState(Location location, @Nullable RegionAssociable associable, StateFlag... flags) {
        List<ProtectedCuboidRegion> regions = regionsAt(location);
        for (StateFlag flag : flags) {
            Objects.requireNonNull(flag, "flag");
            if (anyDeny(regions, flag)) return false;
            boolean allowed = regions.stream().anyMatch(region -> region.get(flag) == StateFlag.State.ALLOW);
            if (!allowed && flag.getDefault() != StateFlag.State.ALLOW) return false;
        }
        return true;
    }

    private List<ProtectedCuboidRegion> regionsAt(Location location) {
        Objects.requireNonNull(location, "location");
        return container.regionsAt(location.getWorldName(),
                (int) Math.floor(location.getX()), (int) Math.floor(location.getY()), (int) Math.floor(location.getZ()));
    }

    private static boolean anyDeny(List<ProtectedCuboidRegion> regions, StateFlag flag) {
        return regions.stream().anyMatch(region -> region.get(flag) == StateFlag.State.DENY);
    }
}
