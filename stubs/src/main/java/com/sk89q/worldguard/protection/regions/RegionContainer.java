/* Stand-in for WorldGuard's API (no registry serves it here); not the real library. */
package com.sk89q.worldguard.protection.regions;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import com.sk89q.worldguard.protection.flags.StateFlag;

/** Holds the regions of all worlds and creates queries over them. */
public class RegionContainer {
    private final ConcurrentMap<String, ProtectedCuboidRegion> regions = new ConcurrentHashMap<>();

    public RegionQuery createQuery() {
        return new RegionQuery(this);
    }

    /**
     * Host side (stand-in server console): adds a cuboid region; the corners may be given in any order and the
     * box is inclusive. A region with the same id is replaced. Null members or flags mean none.
     */
    public void addRegion(String id, String worldName, int x1, int y1, int z1, int x2, int y2, int z2,
                          Set<UUID> members, Map<StateFlag, StateFlag.State> flags) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(worldName, "worldName");
        regions.put(id, new ProtectedCuboidRegion(id, worldName, x1, y1, z1, x2, y2, z2, members, flags));
    }

    /** Host side (stand-in server console): removes every region. */
    public void clearRegions() {
        regions.clear();
    }

    List<ProtectedCuboidRegion> regionsAt(String worldName, int x, int y, int z) {
        return regions.values().stream().filter(region -> region.contains(worldName, x, y, z)).toList();
    }
}
