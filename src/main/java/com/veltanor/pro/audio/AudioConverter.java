/*
 * Turns a source audio file into an Ogg Vorbis file and reports its duration, title and artist.
 * Sources already named .ogg are copied unchanged and parsed by OggMetadataReader. Other sources
 * are transcoded by ffmpeg and then probed with ffprobe, both located or installed on demand
 * through AudioToolManager. Both tools run through one helper that merges error output into
 * standard output, drains it on a virtual thread and enforces a timeout.
 */
package com.veltanor.pro.audio;

import com.veltanor.pro.VeltaNorPlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

public final class AudioConverter {
    private final VeltaNorPlugin plugin;
    private final AudioToolManager tools;

    public AudioConverter(VeltaNorPlugin plugin) {
        this.plugin = plugin;
        this.tools = new AudioToolManager(plugin);
    }

    public ConversionResult convert(Path source, Path output) throws IOException, InterruptedException {
        // The extension check is case-insensitive, so "Song.OGG" is copied as-is; the copy
        // overwrites an existing output file.
        if (source.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".ogg")) {
            Files.createDirectories(output.getParent());
            Files.copy(source, output, StandardCopyOption.REPLACE_EXISTING);
            Metadata metadata = OggMetadataReader.read(output);
            return new ConversionResult(output, metadata.durationMillis(), metadata.title(), metadata.artist());
        }
        String ffmpeg = tools.require("ffmpeg");
        Files.createDirectories(output.getParent());
        // Channels default to 1, sample rate to 44100 and Vorbis quality to 5, all read from
        // config on each call. -y overwrites the output, -vn drops video streams such as cover
        // art, and -loglevel error limits captured output to errors.
        List<String> command = List.of(ffmpeg, "-hide_banner", "-loglevel", "error", "-y",
                "-i", source.toAbsolutePath().toString(), "-vn",
                "-ac", String.valueOf(plugin.getConfig().getInt("audio.channels", 1)),
                "-ar", String.valueOf(plugin.getConfig().getInt("audio.sample-rate", 44100)),
                "-c:a", "libvorbis", "-q:a", String.valueOf(plugin.getConfig().getInt("audio.vorbis-quality", 5)),
                output.toAbsolutePath().toString());
        ProcessResult process = run(command, Duration.ofMinutes(30));
        // A zero exit code is not enough on its own; a missing or empty output also counts as
        // failure, and any partial file is deleted before throwing.
        if (process.exitCode() != 0 || !Files.isRegularFile(output) || Files.size(output) == 0) {
            Files.deleteIfExists(output);
            throw new IOException("FFmpeg failed for " + source.getFileName() + ": " + process.output());
        }
        Metadata metadata = probe(output);
        return new ConversionResult(output, metadata.durationMillis(), metadata.title(), metadata.artist());
    }

    public Metadata probe(Path file) throws IOException, InterruptedException {
        if (file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".ogg")) return OggMetadataReader.read(file);
        String ffprobe = tools.require("ffprobe");
        // ffprobe prints key=value lines such as "duration=183.250000" and "TAG:title=Song"; keys
        // are lower-cased below, so the title key becomes "tag:title".
        ProcessResult process = run(List.of(ffprobe, "-v", "error", "-show_entries",
                "format=duration:format_tags=title,artist", "-of", "default=noprint_wrappers=1",
                file.toAbsolutePath().toString()), Duration.ofMinutes(2));
        if (process.exitCode() != 0) throw new IOException("FFprobe failed for " + file.getFileName() + ": " + process.output());
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        for (String line : process.output().split("\\R")) {
            int separator = line.indexOf('=');
            // Lines with no '=' or with '=' first are skipped, and a repeated key keeps its last
            // value.
            if (separator > 0) values.put(line.substring(0, separator).toLowerCase(Locale.ROOT), line.substring(separator + 1));
        }
        double seconds;
        // A missing or unparsable duration becomes -1 seconds, giving -1000 ms; 183.25 seconds
        // rounds to 183250 ms. Title and artist are null when the tag is absent.
        try { seconds = Double.parseDouble(values.getOrDefault("duration", "-1")); }
        catch (NumberFormatException ignored) { seconds = -1D; }
        return new Metadata(Math.round(seconds * 1000D), values.get("tag:title"), values.get("tag:artist"));
    }

    private ProcessResult run(List<String> command, Duration timeout) throws IOException, InterruptedException {
        // Error output is merged into standard output so one stream holds everything, and draining
        // it on its own thread stops a full pipe from blocking the tool while waitFor waits.
        Process process = new ProcessBuilder(new ArrayList<>(command)).redirectErrorStream(true).start();
        StringBuilder output = new StringBuilder();
        Thread reader = Thread.ofVirtual().start(() -> {
            try (BufferedReader buffered = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = buffered.readLine()) != null) output.append(line).append(System.lineSeparator());
            } catch (IOException ignored) {}
        });
        if (!process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
            // On timeout the process is killed and the exception discards whatever output was
            // collected.
            process.destroyForcibly();
            throw new IOException("Audio tool timed out after " + timeout.toMinutes() + " minute(s)");
        }
        // Gives the reader up to five seconds to finish appending output left after the process
        // exits.
        reader.join(TimeUnit.SECONDS.toMillis(5));
        return new ProcessResult(process.exitValue(), output.toString().trim());
    }

    /**
     * Unlike require, these only look the tools up and never trigger a download.
     */
    public Optional<String> ffmpeg() { return tools.locate("ffmpeg"); }
    public Optional<String> ffprobe() { return tools.locate("ffprobe"); }
    public record Metadata(long durationMillis, String title, String artist) {}
    public record ConversionResult(Path path, long durationMillis, String title, String artist) {}
    private record ProcessResult(int exitCode, String output) {}
}
