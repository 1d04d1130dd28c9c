/* Stand-in for WorldGuard's API (no registry serves it here); not the real library. */
package com.sk89q.worldguard.protection.flags.registry;

/** Thrown when a flag is registered under a name that is already taken. */
public class FlagConflictException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FlagConflictException(String message) {
        super(message);
    }
}
