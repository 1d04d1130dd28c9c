/* Stand-in for WorldGuard's API (no registry serves it here); not the real library. */
package com.sk89q.worldguard.protection.flags;

import java.util.Objects;

/** A named region flag whose values are of type T. */
public abstract class Flag<T> {
    private final String name;

    protected Flag(String name) {
        Objects.requireNonNull(name, "name");
        if (name.isBlank()) throw new IllegalArgumentException("Flag name must not be blank");
        this.name = name;
    }

    public final String getName() { return name; }

    @Override
    public String toString() { return getClass().getSimpleName() + "{" + name + "}"; }
}
