/* Stand-in for WorldGuard's API (no registry serves it here); not the real library. */
package com.sk89q.worldguard.protection.flags.registry;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import com.sk89q.worldguard.protection.flags.Flag;

import org.jetbrains.annotations.Nullable;

/** A FlagRegistry kept in a map keyed by the lower-cased flag name. */
public class SimpleFlagRegistry implements FlagRegistry {
    private final ConcurrentMap<String, Flag<?>> flags = new ConcurrentHashMap<>();

    @Override
    public void register(Flag<?> flag) throws FlagConflictException {
        Objects.requireNonNull(flag, "flag");
        Flag<?> existing = flags.putIfAbsent(key(flag.getName()), flag);
        if (existing != null) {
            throw new FlagConflictException("A flag already exists by the name " + flag.getName());
        }
    }

    @Override
    public @Nullable Flag<?> get(String name) {
        Objects.requireNonNull(name, "name");
        return flags.get(key(name));
    }

    private static String key(String name) { return name.toLowerCase(Locale.ROOT); }
}
