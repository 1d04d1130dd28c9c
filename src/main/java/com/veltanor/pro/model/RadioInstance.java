/*
 * Holds the mutable state of one placed radio: its fixed owner, tier and block position, the
 * playlist and queue, trusted players, per-player volumes, listener sets, and playback timing. The
 * collection accessors return the live fields, so callers change them in place. Playback position
 * is derived from pausedPositionMillis and startedAtMillis, so whoever flips playing must update
 * those two fields too, or positionMillis drifts. The world is looked up on each call, so the
 * location methods return null while the world is not loaded.
 */
package com.veltanor.pro.model;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

public final class RadioInstance {
    private final UUID id;
    private final UUID owner;
    private final String tierId;
    private final UUID worldId;
    private final String worldName;
    private final int x;
    private final int y;
    private final int z;
    private final List<String> playlist = new ArrayList<>();
    private final Deque<String> queue = new ArrayDeque<>();
    private final Set<UUID> trustedPlayers = new HashSet<>();
    /**
     * Keyed by player UUID; holds each player's own volume for this radio, separate from the
     * shared volume field.
     */
    private final Map<UUID, Integer> privateVolumes = new HashMap<>();
    private final Set<UUID> listeners = new HashSet<>();
    private final Set<UUID> desynchronizedListeners = new HashSet<>();

    private String currentTrackId;
    /**
     * Starts at -1, and resolvedPlaylistIndex falls back to this value, so callers must expect -1
     * when no track position is known.
     */
    private int playlistIndex = -1;
    private int volume;
    private boolean playing;
    private boolean loop;
    private boolean shuffle;
    private boolean pausedByEmpty;
    /**
     * Wall-clock millis when playback last resumed; together with pausedPositionMillis it yields
     * the live position in positionMillis.
     */
    private long startedAtMillis;
    private long pausedPositionMillis;
    private UUID hologramEntityId;
    private long nextVanillaSyncAtMillis;

    /** Per-instance max distance override; values <= 0 mean use the tier default. */
    private double distance = -1.0;

    /** Short public id. */
    private String shortId = "";

    /** Sound channel id for this instance. */
    private int soundChannel = -1;

    public RadioInstance(UUID id, UUID owner, String tierId, UUID worldId, String worldName,
                         int x, int y, int z, int volume) {
        this.id = id;
        this.owner = owner;
        this.tierId = tierId;
        this.worldId = worldId;
        this.worldName = worldName;
        this.x = x;
        this.y = y;
        this.z = z;
        this.volume = volume;
    }

    public UUID id() { return id; }
    public UUID owner() { return owner; }
    public String tierId() { return tierId; }
    public UUID worldId() { return worldId; }
    public String worldName() { return worldName; }
    public int x() { return x; }
    public int y() { return y; }
    public int z() { return z; }
    public List<String> playlist() { return playlist; }
    public Deque<String> queue() { return queue; }
    public Set<UUID> trustedPlayers() { return trustedPlayers; }
    public Map<UUID, Integer> privateVolumes() { return privateVolumes; }
    public Set<UUID> listeners() { return listeners; }
    public Set<UUID> desynchronizedListeners() { return desynchronizedListeners; }
    public String currentTrackId() { return currentTrackId; }
    public void currentTrackId(String currentTrackId) { this.currentTrackId = currentTrackId; }
    public int playlistIndex() { return playlistIndex; }
    public void playlistIndex(int playlistIndex) { this.playlistIndex = playlistIndex; }
    /**
     * Prefers the current track's position in the playlist over the stored index, so the result
     * follows the track after the list is reordered. If the track appears twice, indexOf gives the
     * first occurrence. It returns the stored index when the track is null or no longer listed.
     */
    public int resolvedPlaylistIndex() {
        if (currentTrackId != null) {
            int byId = playlist.indexOf(currentTrackId);
            if (byId >= 0) return byId;
        }
        return playlistIndex;
    }
    public int volume() { return volume; }
    public void volume(int volume) { this.volume = volume; }
    public boolean playing() { return playing; }
    public void playing(boolean playing) { this.playing = playing; }
    public boolean loop() { return loop; }
    public void loop(boolean loop) { this.loop = loop; }
    public boolean shuffle() { return shuffle; }
    public void shuffle(boolean shuffle) { this.shuffle = shuffle; }
    public boolean pausedByEmpty() { return pausedByEmpty; }
    public void pausedByEmpty(boolean pausedByEmpty) { this.pausedByEmpty = pausedByEmpty; }
    public long startedAtMillis() { return startedAtMillis; }
    public void startedAtMillis(long startedAtMillis) { this.startedAtMillis = startedAtMillis; }
    public long pausedPositionMillis() { return pausedPositionMillis; }
    public void pausedPositionMillis(long pausedPositionMillis) { this.pausedPositionMillis = pausedPositionMillis; }
    public UUID hologramEntityId() { return hologramEntityId; }
    public void hologramEntityId(UUID hologramEntityId) { this.hologramEntityId = hologramEntityId; }
    public long nextVanillaSyncAtMillis() { return nextVanillaSyncAtMillis; }
    public void nextVanillaSyncAtMillis(long nextVanillaSyncAtMillis) { this.nextVanillaSyncAtMillis = nextVanillaSyncAtMillis; }

    /** Returns the per-instance max distance, or the supplied tier default if not set. */
    public double effectiveDistance(double tierDefault) { return distance > 0 ? distance : tierDefault; }
    /**
     * No range check here; any value of zero or below makes effectiveDistance return the tier
     * default again.
     */
    public void distance(double distance) { this.distance = distance; }

    public String shortId() { return shortId; }
    /**
     * Null is stored as an empty string, so shortId() never returns null.
     */
    public void shortId(String shortId) { this.shortId = shortId == null ? "" : shortId; }

    public int soundChannel() { return soundChannel; }
    public void soundChannel(int soundChannel) { this.soundChannel = soundChannel; }

    /**
     * Resolves by UUID first and by name only if that fails; returns null when neither world is
     * loaded.
     */
    public World world() {
        World world = Bukkit.getWorld(worldId);
        return world != null ? world : Bukkit.getWorld(worldName);
    }

    /**
     * Builds a new Location on each call from the stored block coordinates.
     */
    public Location location() {
        World world = world();
        return world == null ? null : new Location(world, x, y, z);
    }

    /** Block-center sound origin. */
    public Location soundLocation() {
        Location block = location();
        return block == null ? null : block.clone().add(0.5d, 0.5d, 0.5d);
    }

    /**
     * While paused the stored position is returned unchanged. While playing, paused 30000, started
     * 1000000 and now 1010000 give 30000 + 10000 = 40000. The result is clamped at 0 if now is
     * before the start time.
     */
    public long positionMillis(long nowMillis) {
        if (!playing) return pausedPositionMillis;
        return Math.max(0L, pausedPositionMillis + nowMillis - startedAtMillis);
    }
}
