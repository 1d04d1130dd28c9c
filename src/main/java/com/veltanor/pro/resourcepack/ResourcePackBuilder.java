/*
 * Builds the resource pack zip. It converts the tracks, then writes pack.mcmeta, an optional icon,
 * sounds.json and one .ogg per track to a temporary file. The temporary file then replaces
 * resourcepack.zip. inspect hashes the finished file into a PackInfo. Entries are written in
 * sorted order with a zero timestamp, so unchanged inputs yield the same bytes and therefore the
 * same SHA-1.
 */
package com.veltanor.pro.resourcepack;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.veltanor.pro.VeltaNorPlugin;
import com.veltanor.pro.audio.TrackRegistry;
import com.veltanor.pro.model.Track;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ResourcePackBuilder {
    /**
     * Number of extra per-channel sound events registered for each track, numbered 0 to 127.
     */
    public static final int RADIO_SOUND_CHANNELS = 128;
    private final VeltaNorPlugin plugin; private final TrackRegistry tracks;
    public ResourcePackBuilder(VeltaNorPlugin plugin, TrackRegistry tracks) { this.plugin = plugin; this.tracks = tracks; }

    public PackInfo build() throws IOException, InterruptedException {
        // Tracks are converted first so that every convertedFile copied below exists.
        tracks.scanAndConvert();
        Path directory = plugin.getDataFolder().toPath().resolve("resourcepack");
        Files.createDirectories(directory);
        Path temporary = directory.resolve("resourcepack.zip.tmp");
        Path target = directory.resolve("resourcepack.zip");
        // A temporary file left by an earlier failed run is removed before writing.
        Files.deleteIfExists(temporary);
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(temporary), StandardCharsets.UTF_8)) {
            addText(zip, "pack.mcmeta", packMetadata());
            try (InputStream icon = plugin.getResource("pack.png")) {
                // The icon is optional; the pack is built without it when the plugin jar has no
                // pack.png.
                if (icon != null) addBytes(zip, "pack.png", icon.readAllBytes());
            }
            addText(zip, "assets/veltanor/sounds.json", soundsJson());
            // Sorting by id keeps entry order stable between builds.
            for (Track track : tracks.tracks().stream().sorted(Comparator.comparing(Track::id)).toList())
                addFile(zip, "assets/veltanor/sounds/tracks/" + track.id() + ".ogg", track.convertedFile());
        } catch (Exception exception) {
            // On any failure the partial zip is deleted and the error rethrown, so the existing
            // resourcepack.zip is left untouched.
            Files.deleteIfExists(temporary);
            throw exception;
        }
        // An atomic move is tried first so readers never see a half-written pack. Filesystems that
        // reject it fall back to a plain replace.
        try { Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
        catch (IOException unsupportedAtomicMove) { Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING); }
        return inspect(target);
    }

    public PackInfo inspect(Path file) throws IOException {
        try {
            // The whole pack is read into memory to hash it, so memory use grows with pack size.
            byte[] bytes = Files.readAllBytes(file);
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(bytes);
            return new PackInfo(file, hash, HexFormat.of().formatHex(hash), bytes.length);
        } catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException("SHA-1 is unavailable", impossible); }
    }

    private String packMetadata() {
        // Range of pack formats the generated pack declares support for.
        int minimum = 64, maximum = 88;
        // The declared range appears three ways: as pack_format, as supported_formats [min, max],
        // and as min_format/max_format pairs with a 0 second element.
        JsonObject pack = new JsonObject(); pack.addProperty("pack_format", minimum);
        JsonArray supported = new JsonArray(); supported.add(minimum); supported.add(maximum); pack.add("supported_formats", supported);
        JsonArray min = new JsonArray(); min.add(minimum); min.add(0); pack.add("min_format", min);
        JsonArray max = new JsonArray(); max.add(maximum); max.add(0); pack.add("max_format", max);
        JsonObject description = new JsonObject(); description.addProperty("text", "Radio Pack"); description.addProperty("color", "light_purple");
        pack.add("description", description);
        JsonObject root = new JsonObject(); root.add("pack", pack); return new GsonBuilder().setPrettyPrinting().create().toJson(root);
    }

    private String soundsJson() {
        JsonObject root = new JsonObject();
        // One attenuation distance covers all tracks: the largest tier maxDistance, rounded up.
        // For example, tiers of 24.5 and 40 give 40. With no tiers it is 32.
        int attenuationDistance = (int) Math.ceil(plugin.configs().tiers().stream()
                .mapToDouble(tier -> tier.maxDistance()).max().orElse(32));
        for (Track track : tracks.tracks().stream().sorted(Comparator.comparing(Track::id)).toList()) {
            JsonObject sound = new JsonObject(); sound.addProperty("name", "veltanor:tracks/" + track.id());
            sound.addProperty("stream", true); sound.addProperty("preload", false);
            // The floor of 16 means small ranges are raised; a largest tier of 10.2 rounds to 11
            // and is written as 16.
            sound.addProperty("attenuation_distance", Math.max(16, attenuationDistance));
            JsonArray sounds = new JsonArray(); sounds.add(sound);
            JsonObject event = new JsonObject(); event.add("sounds", sounds);
            // Each track gets a base event "track.<id>" plus 128 channel events "track.<id>.<n>",
            // so 129 events per track.
            root.add("track." + track.id(), event);
            for (int channel = 0; channel < RADIO_SOUND_CHANNELS; channel++) {
                JsonArray channelSounds = new JsonArray();
                // Each channel event gets its own copy of the sound object instead of sharing one
                // JSON node between events.
                channelSounds.add(sound.deepCopy());
                JsonObject channelEvent = new JsonObject();
                channelEvent.add("sounds", channelSounds);
                root.add("track." + track.id() + "." + channel, channelEvent);
            }
        }
        // HTML escaping is off so characters in track ids are written literally rather than as
        // unicode escapes.
        return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(root);
    }

    private static void addText(ZipOutputStream zip, String path, String text) throws IOException { addBytes(zip, path, text.getBytes(StandardCharsets.UTF_8)); }
    /**
     * A zero entry time keeps the zip bytes independent of when the pack was built.
     */
    private static void addBytes(ZipOutputStream zip, String path, byte[] bytes) throws IOException { ZipEntry entry = new ZipEntry(path); entry.setTime(0); zip.putNextEntry(entry); zip.write(bytes); zip.closeEntry(); }
    private static void addFile(ZipOutputStream zip, String path, Path file) throws IOException { ZipEntry entry = new ZipEntry(path); entry.setTime(0); zip.putNextEntry(entry); Files.copy(file, zip); zip.closeEntry(); }
}
