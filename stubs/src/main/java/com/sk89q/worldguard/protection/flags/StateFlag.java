/* Stand-in for WorldGuard's API (no registry serves it here); not the real library. */
package com.sk89q.worldguard.protection.flags;

import org.jetbrains.annotations.Nullable;

/** A flag that is either ALLOW or DENY in a region. */
public class StateFlag extends Flag<StateFlag.State> {
    public enum State { ALLOW, DENY }

    private final boolean def;

    public StateFlag(String name, boolean def) {
        super(name);
        this.def = def;
    }

    /** ALLOW when created with default true, otherwise null (unset). */
    public @Nullable State getDefault() { return def ? State.ALLOW : null; }
}
