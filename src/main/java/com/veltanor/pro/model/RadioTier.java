/*
 * Immutable per-tier configuration for a radio type, grouped into appearance, permissions,
 * controls, empty checks, track access, sync, spatial audio, volume and distance limits. It nests
 * records for hologram, crafting, grief protection and particle settings. It adds two derived
 * helpers: a track whitelist check and a clamped starting private volume.
 */
package com.veltanor.pro.model;

import java.nio.file.Path;
import java.util.List;

public record RadioTier(
        String id,
        String displayName,
        Path sourceFile,

        // Block appearance
        String textureType,
        String texture,

        // Permissions
        boolean adminRadio,
        String placePermission,
        String controlPermission,
        boolean breakOwnerOnly,

        // Controls
        ControlAccess controlAccess,
        boolean enabledOnPlace,
        boolean disableOnServerRestart,
        boolean allowLoop,
        boolean allowShuffle,
        boolean allowSkip,
        boolean allowPrevious,
        boolean allowPause,
        boolean allowSeekWithClientMod,

        // Empty-check
        boolean pauseWhenEmpty,
        double emptyCheckRadius,

        // Track access
        List<String> allowedTracks,

        // Sync behaviour
        VanillaJoinBehavior vanillaJoinBehavior,

        // Spatial
        boolean proximity,
        boolean directionalAudio,
        double maxDistance,
        Falloff falloff,

        // Volume
        int defaultVolume,
        int minimumVolume,
        int maximumVolume,
        boolean allowGlobalVolumeChange,
        boolean allowPrivateVolumeChange,
        int defaultPrivateVolume,
        int minimumPrivateVolume,
        int maximumPrivateVolume,

        // Distance management
        boolean allowDistanceChange,
        double minimumDistance,

        // Rendering
        HologramSettings hologram,
        CraftingSettings crafting,
        boolean actionBarEnabled,
        GriefPreventionSettings griefPrevention,
        ParticleSettings particles
) {
    /**
     * A literal "*" entry allows every track; otherwise the id must match a list entry exactly,
     * case included.
     */
    public boolean permitsTrack(String trackId) {
        return allowedTracks.contains("*") || allowedTracks.contains(trackId);
    }

    /**
     * Clamps the default into the private range: with minimum 10, maximum 80 and default 100,
     * min(80, 100) = 80, then max(10, 80) = 80. If the minimum exceeds the maximum, the minimum
     * wins.
     */
    public int initialPrivateVolume() {
        return Math.max(minimumPrivateVolume, Math.min(maximumPrivateVolume, defaultPrivateVolume));
    }

    /**
     * Display settings for the text shown above the radio; lines holds the configured text rows
     * and lineWidth the wrap width used when rendering them.
     */
    public record HologramSettings(
            boolean enabled,
            double height,
            double viewDistance,
            int updateIntervalTicks,
            String backgroundColor,
            boolean shadow,
            boolean seeThrough,
            float scale,
            int lineWidth,
            List<String> lines
    ) {}

    /**
     * Whether the tier can be crafted, plus the slot entries of its recipe as configured strings.
     */
    public record CraftingSettings(boolean enabled, List<String> slots) {}

    public record GriefPreventionSettings(
            boolean protectFromPistons,
            boolean protectFromExplosions,
            boolean protectFromEntityBlockChanges
    ) {}

    /** Particle settings for the radio. */
    public record ParticleSettings(
            boolean enabled,
            int intervalTicks,
            double viewDistance,
            boolean ambientEnabled,
            int ambientIntervalTicks,
            double ambientRadius,
            int ambientParticlesPerBurst
    ) {}
}
