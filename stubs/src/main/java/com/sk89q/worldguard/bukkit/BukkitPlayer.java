/* Stand-in for WorldGuard's API (no registry serves it here); not the real library. */
package com.sk89q.worldguard.bukkit;

import java.util.Objects;
import java.util.UUID;

import com.sk89q.worldguard.LocalPlayer;

import org.bukkit.entity.Player;

/** A LocalPlayer backed by a Bukkit player; reads its id and name live. */
public class BukkitPlayer implements LocalPlayer {
    private final Player player;

    public BukkitPlayer(Player player) {
        this.player = Objects.requireNonNull(player, "player");
    }

    public Player getPlayer() { return player; }

    @Override
    public UUID getUniqueId() { return player.getUniqueId(); }

    @Override
    public boolean equals(Object other) {
        return other instanceof LocalPlayer that && Objects.equals(getUniqueId(), that.getUniqueId());
    }

    @Override
    public int hashCode() { return Objects.hashCode(getUniqueId()); }

    @Override
    public String toString() { return "BukkitPlayer{" + player.getName() + ", " + getUniqueId() + "}"; }
}
