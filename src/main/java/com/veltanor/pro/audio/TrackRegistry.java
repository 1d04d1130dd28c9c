/*
 * Keeps the current set of playable tracks and rebuilds it from the plugin data folder.
 * loadManifest restores tracks from tracks.yml. It re-probes each cached converted file and drops
 * entries that point outside the data folder, are missing, or break the Free duration and count
 * limits. scanAndConvert instead lists the tracks directory, converts or reuses each file into
 * cache/converted, writes a fresh tracks.yml and then swaps in the new map. Both paths replace the
 * volatile tracks field with a complete unmodifiable map ordered by TRACK_ORDER, and the accessors
 * hand out copies.
 */
package com.veltanor.pro.audio;

import com.veltanor.pro.VeltaNorPlugin;
import com.veltanor.pro.free.FreeEdition;
import com.veltanor.pro.free.FreeTrackLimitException;
import com.veltanor.pro.model.Track;
import com.veltanor.pro.util.Ids;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Owns the source tracks directory and its converted-track cache.
 * Tracks are discovered automatically; at load time only tracks.yml is read.
 */
public final class TrackRegistry {
    private final VeltaNorPlugin plugin;
    private final AudioConverter converter;
    /**
     * Replaced as a whole and never mutated, so readers on other threads see either the old or the
     * new complete map.
     */
    private volatile Map<String, Track> tracks = Map.of();
    /**
     * Empty report until the first successful scanAndConvert.
     */
    private volatile BuildReport lastBuildReport = new BuildReport(0, List.of(), List.of());

    public TrackRegistry(VeltaNorPlugin plugin) {
        this.plugin = plugin;
        this.converter = new AudioConverter(plugin);
    }

    /**
     * A missing file or a missing "tracks" section clears the in-memory tracks rather than keeping
     * the previous ones.
     */
    public void loadManifest() {
        Path manifest = manifestPath();
        if (!Files.isRegularFile(manifest)) {
            this.tracks = Map.of();
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(manifest.toFile());
        ConfigurationSection section = yaml.getConfigurationSection("tracks");
        if (section == null) {
            this.tracks = Map.of();
            return;
        }
        List<Track> loaded = new ArrayList<>();
        boolean manifestNeedsNumberCleanup = false;
        Path dataRoot = plugin.getDataFolder().toPath().toAbsolutePath().normalize();
        for (String id : section.getKeys(false)) {
            String prefix = "tracks." + id + ".";
            // Drop the legacy numeric field from older manifests.
            if (yaml.contains(prefix + "number")) {
                yaml.set(prefix + "number", null);
                manifestNeedsNumberCleanup = true;
            }
            // Defaults mirror the layout scanAndConvert produces: entry "x" with no paths resolves
            // to tracks/x and cache/converted/x.ogg under the data folder. normalize collapses
            // ".." so the containment check below sees the real target.
            Path source = dataRoot.resolve(yaml.getString(prefix + "source", "tracks/" + id))
                    .normalize();
            Path converted = dataRoot.resolve(
                    yaml.getString(prefix + "converted", "cache/converted/" + id + ".ogg")).normalize();
            // Config and manifest are server-editable; keep playback paths inside
            // the plugin's own data folder even if a manifest is manually damaged.
            if (!source.startsWith(dataRoot) || !converted.startsWith(dataRoot)
                    || !Files.isRegularFile(converted)) continue;
            long measuredDuration;
            try {
                // The stored duration-millis value is not read; the converted file is probed on
                // every load.
                measuredDuration = converter.probe(converted).durationMillis();
            } catch (InterruptedException exception) {
                // Restores the interrupt flag and skips only this entry; the loop goes on with the
                // rest.
                Thread.currentThread().interrupt();
                plugin.getLogger().warning("Interrupted while validating cached track "
                        + converted.getFileName());
                continue;
            } catch (IOException exception) {
                plugin.getLogger().warning("Could not validate cached track "
                        + converted.getFileName() + ": " + exception.getMessage());
                continue;
            }
            // tracks.yml is editable on disk, so the duration limit is
            // enforced on load too, not only when the manifest is built.
            if (measuredDuration <= 0
                    || measuredDuration > FreeEdition.MAX_TRACK_DURATION_MILLIS) {
                plugin.getLogger().warning("Ignoring cached track " + converted.getFileName()
                        + " because Free supports tracks up to 6 minutes long.");
                continue;
            }
            // A missing title falls back to the id and a missing artist to an empty string.
            loaded.add(new Track(id, yaml.getString(prefix + "title", id),
                    yaml.getString(prefix + "artist", ""), source, converted,
                    measuredDuration));
        }
        LinkedHashMap<String, Track> safeTracks = new LinkedHashMap<>();
        // Sorting happens before limit, so the kept tracks are the first MAX_TRACKS by title and
        // id, not by manifest order.
        loaded.stream().sorted(TRACK_ORDER).limit(FreeEdition.MAX_TRACKS)
                .forEach(track -> safeTracks.put(track.id(), track));
        if (loaded.size() > FreeEdition.MAX_TRACKS) {
            plugin.getLogger().warning("The track manifest contains more than 12 tracks. Proximity Radio Free loaded only the first 12.");
        }
        // Tracks are published before the cleanup save, so a failed save is only logged and does
        // not affect what loaded.
        this.tracks = Collections.unmodifiableMap(safeTracks);

        // Persist the removal of legacy numeric fields.
        if (manifestNeedsNumberCleanup) {
            try {
                // The saved yaml is the loaded one with only the number keys removed, so every
                // other field stays as it was on disk.
                yaml.save(manifest.toFile());
            } catch (IOException exception) {
                plugin.getLogger().warning("Could not remove legacy track numbers: "
                        + exception.getMessage());
            }
        }
    }

    /**
     * Throws FreeTrackLimitException before touching any cache file when there are too many
     * sources. If a conversion or the manifest write throws, the previous tracks and
     * lastBuildReport remain, though converted files already written stay on disk.
     */
    public BuildReport scanAndConvert() throws IOException, InterruptedException {
        Path cacheDirectory = plugin.getDataFolder().toPath().resolve("cache/converted");
        Files.createDirectories(cacheDirectory);
        List<Path> sources = sourceFiles();
        // Validate the entire source directory before converting anything, so
        // an over-limit directory fails instead of silently dropping tracks.
        if (sources.size() > FreeEdition.MAX_TRACKS) {
            throw new FreeTrackLimitException(sources.size());
        }
        LinkedHashMap<String, Track> rebuilt = new LinkedHashMap<>();
        List<String> warnings = new ArrayList<>();
        List<String> skippedTooLong = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (Path source : sources) {
            String fileName = stripExtension(source.getFileName().toString());
            String baseId = Ids.fromFileName(fileName);
            String id = baseId;
            int discriminator = 2;
            while (!ids.add(id)) id = baseId + '_' + discriminator++;

            Path converted = cacheDirectory.resolve(id + ".ogg");
            // The cache is reused only when enabled and the converted file is at least as new as
            // its source; a newer source modification time forces reconversion.
            boolean reuse = plugin.getConfig().getBoolean("audio.cache-converted-audio", true)
                    && Files.isRegularFile(converted)
                    && Files.getLastModifiedTime(converted).toMillis()
                    >= Files.getLastModifiedTime(source).toMillis();
            AudioConverter.Metadata metadata;
            if (reuse) {
                metadata = converter.probe(converted);
            } else {
                AudioConverter.ConversionResult conversion = converter.convert(source, converted);
                metadata = new AudioConverter.Metadata(conversion.durationMillis(),
                        conversion.title(), conversion.artist());
            }
            // Deleting the converted file keeps this result from passing the timestamp reuse check
            // on the next scan.
            if (metadata.durationMillis() <= 0) {
                warnings.add(source.getFileName() + " has no readable duration and was omitted");
                Files.deleteIfExists(converted);
                continue;
            }
            // Files over 6 minutes are reported by name in skippedTooLong rather than as warnings.
            if (metadata.durationMillis() > FreeEdition.MAX_TRACK_DURATION_MILLIS) {
                Files.deleteIfExists(converted);
                skippedTooLong.add(source.getFileName().toString());
                continue;
            }
            // A blank or absent title tag falls back to the file name without extension, e.g. "My
            // Song.mp3" gives "My Song".
            String title = metadata.title() == null || metadata.title().isBlank()
                    ? fileName : metadata.title();
            String artist = metadata.artist() == null ? "" : metadata.artist();
            rebuilt.put(id, new Track(id, title, artist, source, converted, metadata.durationMillis()));
        }

        LinkedHashMap<String, Track> sorted = new LinkedHashMap<>();
        rebuilt.values().stream().sorted(TRACK_ORDER)
                .forEach(track -> sorted.put(track.id(), track));
        Map<String, Track> immutable = Collections.unmodifiableMap(sorted);
        // The manifest is written before the field is swapped, so a failed write leaves the old
        // in-memory tracks in place.
        saveManifest(immutable.values());
        this.tracks = immutable;

        BuildReport report = new BuildReport(immutable.size(), List.copyOf(warnings),
                List.copyOf(skippedTooLong));
        lastBuildReport = report;
        return report;
    }

    /**
     * Checks the number of source files without converting anything.
     */
    public void validateFreeTrackCount() throws IOException {
        // Applies the same limit as scanAndConvert; sourceFiles also creates the tracks directory
        // if it is missing.
        int count = sourceFiles().size();
        if (count > FreeEdition.MAX_TRACKS) {
            throw new FreeTrackLimitException(count);
        }
    }

    private List<Path> sourceFiles() throws IOException {
        Path sourceDirectory = plugin.getDataFolder().toPath().resolve("tracks");
        // Creating the directory lets a first run return an empty list instead of failing in
        // Files.list.
        Files.createDirectories(sourceDirectory);
        Set<String> allowedExtensions = new HashSet<>();
        for (String extension : plugin.getConfig().getStringList("audio.supported-input-formats")) {
            // Configured extensions are lowercased like extension() output, so "MP3" in config
            // matches "song.Mp3" on disk.
            allowedExtensions.add(extension.toLowerCase(Locale.ROOT));
        }
        try (Stream<Path> files = Files.list(sourceDirectory)) {
            return files.filter(Files::isRegularFile)
                    .filter(path -> allowedExtensions.contains(extension(path)))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                    .toList();
        }
    }

    private void saveManifest(Collection<Track> sortedTracks) throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().header("Generated by Proximity Radio Free. Tracks are sorted alphabetically. Track metadata is refreshed by /radio zip.");
        Path dataRoot = plugin.getDataFolder().toPath();
        for (Track track : sortedTracks) {
            String prefix = "tracks." + track.id() + '.';
            yaml.set(prefix + "title", track.title());
            yaml.set(prefix + "artist", track.artist());
            // Paths are stored relative to the data folder with forward slashes, so loadManifest
            // can resolve them on any platform.
            yaml.set(prefix + "source", dataRoot.relativize(track.sourceFile()).toString().replace('\\', '/'));
            yaml.set(prefix + "converted", dataRoot.relativize(track.convertedFile()).toString().replace('\\', '/'));
            yaml.set(prefix + "duration-millis", track.durationMillis());
        }
        Path manifest = manifestPath();
        // Saving to a sibling .tmp file and moving it over tracks.yml keeps a half-written
        // manifest from replacing the current one.
        Path temporary = manifest.resolveSibling(manifest.getFileName() + ".tmp");
        yaml.save(temporary.toFile());
        try {
            Files.move(temporary, manifest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException unsupportedAtomicMove) {
            // Falls back to a plain replacing move where the file system cannot move atomically.
            Files.move(temporary, manifest, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private Path manifestPath() {
        return plugin.getDataFolder().toPath().resolve("tracks.yml");
    }

    private static String extension(Path path) {
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // Only the text after the last dot counts: "a.tar.GZ" gives "gz", and a name with no dot
        // gives "".
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static String stripExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }

    public AudioConverter converter() { return converter; }

    public Optional<Track> track(String id) {
        // A null id returns empty without querying the map.
        return id == null ? Optional.empty() : Optional.ofNullable(tracks.get(id));
    }

    /**
     * The copy reflects the map at call time, in TRACK_ORDER order.
     */
    public Collection<Track> tracks() { return List.copyOf(tracks.values()); }

    public List<String> ids() { return List.copyOf(tracks.keySet()); }

    public BuildReport lastBuildReport() { return lastBuildReport; }

    /** Deterministic track order: by title ignoring case, then by id. */
    private static final Comparator<Track> TRACK_ORDER = Comparator
            .comparing(Track::title, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(Track::id);

    /**
     * tracks is the number of tracks built, warnings lists files omitted for an unreadable
     * duration, and skippedTooLong lists file names over the duration limit.
     */
    public record BuildReport(int tracks, List<String> warnings, List<String> skippedTooLong) {}
}
