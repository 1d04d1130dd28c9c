/*
 * Answers PlaceholderAPI requests for the player's nearest radio. It finds the radio through the
 * plugin's radio registry, then looks up the radio's tier in the configs and its current track in
 * the track store, and builds one string per requested parameter. Because persist() returns true,
 * PlaceholderAPI keeps the expansion registered when PlaceholderAPI itself reloads.
 */
package com.veltanor.pro.hook;

import com.veltanor.pro.VeltaNorPlugin;
import com.veltanor.pro.model.RadioInstance;
import com.veltanor.pro.model.RadioTier;
import com.veltanor.pro.model.Track;
import com.veltanor.pro.util.TimeFormat;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PlaceholderAPI expansion that exposes the state of the player's nearest radio under the
 * "veltanor" identifier.
 */
public final class ProximityPlaceholderExpansion extends PlaceholderExpansion {

    private final VeltaNorPlugin plugin;

    public ProximityPlaceholderExpansion(VeltaNorPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "veltanor";
    }

    @Override
    public @NotNull String getAuthor() {
        return "VeltaNor";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getPluginMeta().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public @Nullable String onRequest(OfflinePlayer offlinePlayer, @NotNull String params) {
        // Only online players can be resolved, so an offline player gets an empty string for every
        // parameter.
        Player player = offlinePlayer.getPlayer();
        if (player == null) return "";
        // This is checked before the radio lookup and before lower-casing, so it answers even with
        // no radio nearby but only matches the exact lowercase text.
        if (params.equals("modded")) return plugin.clientMod().isModded(player) ? "true" : "false";
        RadioInstance radio = plugin.radios().nearest(player).orElse(null);
        // With no radio in range, "nearby" reports false and every other parameter, known or not,
        // yields an empty string.
        if (radio == null) return params.equals("nearby") ? "false" : "";
        RadioTier tier = plugin.configs().tier(radio.tierId()).orElse(null);
        Track track = plugin.tracks().track(radio.currentTrackId()).orElse(null);
        // The elapsed position is sampled once per request, so "elapsed" and "remaining" agree
        // within a single call.
        long elapsed = radio.positionMillis(System.currentTimeMillis());
        return switch (params.toLowerCase(Locale.ROOT)) {
            case "nearby" -> "true";
            case "radio_id" -> radio.id().toString();
            case "tier" -> radio.tierId();
            case "state" -> radio.playing() ? "PLAYING" : "STOPPED";
            case "track" -> track == null ? "" : track.title();
            case "artist" -> track == null ? "" : track.artist();
            case "elapsed" -> TimeFormat.duration(elapsed);
            // An unknown track passes -1 to the formatter instead of a real length.
            case "duration" -> TimeFormat.duration(track == null ? -1L : track.durationMillis());
            // The result is clamped at zero, so a 180000 ms track with 200000 ms elapsed passes 0
            // rather than -20000.
            case "remaining" -> TimeFormat.duration(track == null ? -1L : Math.max(0L, track.durationMillis() - elapsed));
            case "listeners" -> String.valueOf(radio.listeners().size());
            case "volume" -> String.valueOf(radio.volume());
            // If the radio's tier id is missing from the configs, a fixed 40 is reported instead
            // of the player's per-tier volume.
            case "private_volume" -> String.valueOf(tier == null ? 40 : plugin.radios().privateVolume(player.getUniqueId(), tier));
            case "loop" -> String.valueOf(radio.loop());
            case "shuffle" -> String.valueOf(radio.shuffle());
            // Returning null tells PlaceholderAPI the parameter is unrecognised.
            default -> null;
        };
    }
}
