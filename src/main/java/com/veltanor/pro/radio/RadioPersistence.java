/*
 * Stores radios in a YAML file under the plugin data folder and rebuilds them on startup. load
 * reads each entry under "radios" and skips any that fail to parse or name a tier the config does
 * not know. It restores playback only when the tier allows it and the entry was playing.
 * requestSave coalesces bursts of changes into one delayed saveNow on the scheduler. saveNow
 * always rewrites the whole file from the collection it is given.
 */
package com.veltanor.pro.radio;

import com.veltanor.pro.VeltaNorPlugin;
import com.veltanor.pro.model.RadioInstance;
import com.veltanor.pro.model.RadioTier;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class RadioPersistence {
    private final VeltaNorPlugin plugin;
    private final File file;
    /**
     * True from the moment a delayed save is queued until that task starts, so at most one
     * debounced save is pending at a time.
     */
    private boolean saveScheduled;

    public RadioPersistence(VeltaNorPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "data/radios.yml");
    }

    public List<RadioInstance> load() {
        List<RadioInstance> result = new ArrayList<>();
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection root = yaml.getConfigurationSection("radios");
        if (root == null) return result;
        // Each key is the radio's own UUID as text; a malformed key fails in UUID.fromString and
        // only that entry is skipped.
        for (String rawId : root.getKeys(false)) {
            try {
                String base = "radios." + rawId + ".";
                // A missing or malformed owner or world UUID throws here, and the catch below
                // drops the entry. Volume falls back to 70 and the world name to "world" when
                // absent.
                RadioInstance radio = new RadioInstance(
                        UUID.fromString(rawId),
                        UUID.fromString(yaml.getString(base + "owner")),
                        yaml.getString(base + "tier"),
                        UUID.fromString(yaml.getString(base + "world.uuid")),
                        yaml.getString(base + "world.name", "world"),
                        yaml.getInt(base + "x"),
                        yaml.getInt(base + "y"),
                        yaml.getInt(base + "z"),
                        yaml.getInt(base + "volume", 70));
                radio.playlist().addAll(yaml.getStringList(base + "playlist"));
                radio.queue().addAll(yaml.getStringList(base + "queue"));
                // A single bad trusted UUID throws and discards the whole radio, not just that
                // entry.
                for (String trusted : yaml.getStringList(base + "trusted")) radio.trustedPlayers().add(UUID.fromString(trusted));
                ConfigurationSection volumes = yaml.getConfigurationSection(base + "private-volumes");
                if (volumes != null) {
                    // A non-numeric volume value reads as 0 through getInt rather than failing.
                    for (String player : volumes.getKeys(false)) radio.privateVolumes().put(UUID.fromString(player), volumes.getInt(player));
                }
                radio.currentTrackId(yaml.getString(base + "current-track"));
                radio.playlistIndex(yaml.getInt(base + "playlist-index", -1));
                radio.loop(yaml.getBoolean(base + "loop"));
                radio.shuffle(yaml.getBoolean(base + "shuffle"));
                // Loop takes precedence, so a file with both flags set comes back with loop on and
                // shuffle off.
                if (radio.loop() && radio.shuffle()) radio.shuffle(false);
                radio.distance(yaml.getDouble(base + "distance", -1));
                radio.shortId(yaml.getString(base + "short-id", ""));
                radio.soundChannel(yaml.getInt(base + "sound-channel", -1));
                // The tier is checked only after the radio is fully parsed. An unknown tier id
                // drops the radio with a warning rather than loading it in an unusable state.
                RadioTier tier = plugin.configs().tier(radio.tierId()).orElse(null);
                if (tier == null) {
                    plugin.getLogger().warning("Ignoring stored radio " + rawId
                            + " with unsupported Free tier '" + radio.tierId() + "'.");
                    continue;
                }
                // Tiers with disableOnServerRestart always come back stopped, whatever the stored
                // playing flag says.
                boolean restorePlayback = !tier.disableOnServerRestart()
                        && yaml.getBoolean(base + "playing", false);
                radio.playing(restorePlayback);
                // A negative stored position is clamped to 0. A radio that is not resumed also
                // starts at 0.
                radio.pausedPositionMillis(restorePlayback
                        ? Math.max(0, yaml.getLong(base + "position-millis", 0))
                        : 0);
                // The start stamp is reset to load time, because wall-clock time from before the
                // restart is meaningless. The resume offset comes from pausedPositionMillis.
                radio.startedAtMillis(System.currentTimeMillis());
                result.add(radio);
            } catch (Exception exception) {
                plugin.getLogger().log(Level.WARNING, "Skipping invalid stored radio " + rawId, exception);
            }
        }
        return result;
    }

    public void requestSave(Collection<RadioInstance> radios) {
        // Calls made while a save is pending return at once. The queued task saves whatever the
        // collection from the first call holds when it runs.
        if (saveScheduled) return;
        saveScheduled = true;
        // Values below 1 are raised to 1 tick; for example 0 or -5 become 1, so the save still
        // runs on a later tick. The default is 40.
        long delay = Math.max(1, plugin.getConfig().getLong("storage.save-debounce-ticks", 40));
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The flag is cleared before saving, so a request made during the save queues a new
            // one.
            saveScheduled = false;
            saveNow(radios);
        }, delay);
    }

    public void saveNow(Collection<RadioInstance> radios) {
        // A fresh document means radios absent from the collection are removed from the file on
        // save.
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().header("Runtime data generated by Proximity Radio Free. Stop the server before manual edits.");
        // One timestamp is used for every radio, so all saved positions refer to the same instant.
        long now = System.currentTimeMillis();
        for (RadioInstance radio : radios) {
            String base = "radios." + radio.id() + ".";
            yaml.set(base + "owner", radio.owner().toString());
            yaml.set(base + "tier", radio.tierId());
            yaml.set(base + "world.uuid", radio.worldId().toString());
            yaml.set(base + "world.name", radio.worldName());
            yaml.set(base + "x", radio.x());
            yaml.set(base + "y", radio.y());
            yaml.set(base + "z", radio.z());
            yaml.set(base + "volume", radio.volume());
            yaml.set(base + "playlist", new ArrayList<>(radio.playlist()));
            yaml.set(base + "queue", new ArrayList<>(radio.queue()));
            yaml.set(base + "trusted", radio.trustedPlayers().stream().map(UUID::toString).toList());
            yaml.set(base + "current-track", radio.currentTrackId());
            yaml.set(base + "playlist-index", radio.playlistIndex());
            yaml.set(base + "loop", radio.loop());
            yaml.set(base + "shuffle", radio.shuffle());
            yaml.set(base + "playing", radio.playing());
            yaml.set(base + "position-millis", radio.positionMillis(now));
            yaml.set(base + "distance", radio.effectiveDistance(-1));
            yaml.set(base + "short-id", radio.shortId());
            yaml.set(base + "sound-channel", radio.soundChannel());
        }
        try {
            // An I/O failure is only logged; callers get no signal and the previous file contents
            // stay as they were.
            yaml.save(file);
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not save radio data", exception);
        }
    }
}
