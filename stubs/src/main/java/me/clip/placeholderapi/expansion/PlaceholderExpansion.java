/* Stand-in for PlaceholderAPI (no registry serves it here); not the real library. */
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A set of placeholders %identifier_params% answered by {@link #onRequest}. */
public abstract class PlaceholderExpansion {
    /** The lower-cased identifier this expansion is registered under, or null when not registered. */
    private volatile String registeredAs;

    public abstract @NotNull String getIdentifier();

    public abstract @NotNull String getAuthor();

    public abstract @NotNull String getVersion();

    public boolean persist() {
        return false;
    }

    public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) {
        return null;
    }

    /** Registers under the lower-cased identifier; false when that identifier is already taken. */
    public boolean register() {
        synchronized (this) {
            if (registeredAs != null) return false;
            String id = PlaceholderAPI.registerExpansion(this);
            if (id == null) return false;
            registeredAs = id;
            return true;
        }
    }

    /** Unregisters; false when this expansion was not registered. */
    public boolean unregister() {
        synchronized (this) {
            String id = registeredAs;
            if (id == null) return false;
            registeredAs = null;
            return PlaceholderAPI.unregisterExpansion(id, this);
        }
    }
}
