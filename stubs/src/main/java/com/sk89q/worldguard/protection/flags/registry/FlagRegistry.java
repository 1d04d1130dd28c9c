/* Stand-in for WorldGuard's API (no registry serves it here); not the real library. */
package com.sk89q.worldguard.protection.flags.registry;

import com.sk89q.worldguard.protection.flags.Flag;

import org.jetbrains.annotations.Nullable;

/** Registry of flags by name (names compared ignoring case). */
public interface FlagRegistry {
    void register(Flag<?> flag) throws FlagConflictException;

    @Nullable Flag<?> get(String name);
}
