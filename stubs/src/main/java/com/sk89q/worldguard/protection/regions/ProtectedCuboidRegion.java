/* Stand-in for WorldGuard's API (no registry serves it here); not the real library. */
package com.sk89q.worldguard.protection.regions;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.sk89q.worldguard.protection.flags.StateFlag;

import org.jetbrains.annotations.Nullable;

/** An inclusive block box in one world, with its members and state-flag values. Internal to the stand-in. */
final class ProtectedCuboidRegion {
    final String id;
    final String worldName;
    final int minX, minY, minZ, maxX, maxY, maxZ;
    final Set<UUID> members;
    final Map<StateFlag, StateFlag.State> flags;

    ProtectedCuboidRegion(String id, String worldName, int x1, int y1, int z1, int x2, int y2, int z2,
                          @Nullable Set<UUID> members, @Nullable Map<StateFlag, StateFlag.State> flags) {
        this.id = id;
        this.worldName = worldName;
        this.minX = Math.min(x1, x2); this.maxX = Math.max(x1, x2);
        this.minY = Math.min(y1, y2); this.maxY = Math.max(y1, y2);
        this.minZ = Math.min(z1, z2); this.maxZ = Math.max(z1, z2);
        this.members = members == null ? Set.of() : Set.copyOf(members);
        Map<StateFlag, StateFlag.State> copy = new HashMap<>();
        if (flags != null) {
            // A null value means the flag is unset in this region.
            flags.forEach((flag, state) -> { if (flag != null && state != null) copy.put(flag, state); });
        }
        this.flags = Collections.unmodifiableMap(copy);
    }

    boolean contains(String world, int x, int y, int z) {
        return worldName.equals(world) && x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    @Nullable StateFlag.State get(StateFlag flag) { return flags.get(flag); }
}
