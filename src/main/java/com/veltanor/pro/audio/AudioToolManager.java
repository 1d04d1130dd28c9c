/*
 * Finds the ffmpeg and ffprobe executables and, when neither a managed copy nor a system copy
 * exists, downloads a prebuilt archive into the plugin's tools folder. locate prefers the tools
 * folder and then falls back to ExecutableLocator; require adds synchronized automatic
 * installation. Installation picks an archive by operating system and architecture, downloads it
 * under a size cap, extracts it, copies both binaries into the tools folder and makes them
 * executable. An IOException from installation is cached and rethrown on later require calls
 * without another download.
 */
package com.veltanor.pro.audio;

import com.veltanor.pro.VeltaNorPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Duration;
import java.util.Comparator;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class AudioToolManager {
    public static final String DOWNLOAD_PAGE = "https://ffmpeg.org/download.html";
    private static final String RELEASE_BASE =
            "https://github.com/BtbN/FFmpeg-Builds/releases/download/latest/";
    /**
     * 500 MiB, which is 524,288,000 bytes; it is checked against both the declared Content-Length
     * and the bytes actually read.
     */
    private static final long MAX_DOWNLOAD_BYTES = 500L * 1024L * 1024L;

    private final VeltaNorPlugin plugin;
    private final Path toolsDirectory;
    /**
     * Set only by require when install throws IOException, and never cleared.
     */
    private IOException installationFailure;

    public AudioToolManager(VeltaNorPlugin plugin) {
        this.plugin = plugin;
        this.toolsDirectory = plugin.getDataFolder().toPath().resolve("tools");
    }

    /**
     * A managed copy in the tools folder wins over any system copy; an empty configured path makes
     * ExecutableLocator skip its configured entry.
     */
    public Optional<String> locate(String executable) {
        String suffix = isWindows() ? ".exe" : "";
        Path managed = toolsDirectory.resolve(executable + suffix);
        if (Files.isRegularFile(managed)) return Optional.of(managed.toAbsolutePath().toString());
        return ExecutableLocator.locate("", executable);
    }

    /**
     * Synchronized so concurrent conversions cannot both download into the same archive and
     * unpacked paths. After a cached failure, the same exception object is thrown again. If
     * install succeeds but the binary is still not found, a new failure is thrown but not cached.
     */
    public synchronized String require(String executable) throws IOException, InterruptedException {
        Optional<String> existing = locate(executable);
        if (existing.isPresent()) return existing.get();
        if (installationFailure != null) throw installationFailure;
        try {
            install();
        } catch (IOException exception) {
            installationFailure = manualFailure(exception);
            throw installationFailure;
        }
        return locate(executable).orElseThrow(() -> manualFailure(null));
    }

    private void install() throws IOException, InterruptedException {
        Platform platform = platform();
        Files.createDirectories(toolsDirectory);
        Path archive = toolsDirectory.resolve("ffmpeg-download" + platform.extension());
        Path unpacked = toolsDirectory.resolve("unpacked");
        // The unpacked folder is wiped first so files left by an earlier attempt cannot be picked
        // up by installBinary's search.
        deleteTree(unpacked);
        Files.createDirectories(unpacked);
        plugin.getLogger().info("FFmpeg was not found. Downloading it automatically from BtbN/FFmpeg-Builds...");
        download(URI.create(RELEASE_BASE + platform.asset()), archive);
        if (platform.zip()) extractZip(archive, unpacked);
        else extractTarXz(archive, unpacked);
        // Both binaries must be present; a missing ffprobe aborts installation after ffmpeg has
        // already been copied.
        installBinary(unpacked, "ffmpeg");
        installBinary(unpacked, "ffprobe");
        Files.deleteIfExists(archive);
        deleteTree(unpacked);
        plugin.getLogger().info("FFmpeg and FFprobe were installed in " + toolsDirectory.toAbsolutePath() + ".");
    }

    private void download(URI uri, Path target) throws IOException, InterruptedException {
        HttpClient client = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.ALWAYS).connectTimeout(Duration.ofSeconds(30)).build();
        HttpRequest request = HttpRequest.newBuilder(uri).timeout(Duration.ofMinutes(10))
                .header("User-Agent", "VeltaNorFree/1.0.0").build();
        HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
        // Any status outside 200–299 is rejected before the body is read.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IOException("download returned HTTP " + response.statusCode());
        }
        // A missing Content-Length yields -1, which passes this early check; the running count
        // below still enforces the cap, so a declared 600 MiB fails at once and an undeclared one
        // fails once it passes 500 MiB.
        long declared = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
        if (declared > MAX_DOWNLOAD_BYTES) throw new IOException("download is larger than 500 MB");
        try (InputStream input = response.body(); OutputStream output = Files.newOutputStream(target)) {
            byte[] buffer = new byte[8192];
            long total = 0;
            int read;
            while ((read = input.read(buffer)) >= 0) {
                total += read;
                // The limit is checked before writing, so the file never grows past the cap; on
                // this error the partly written archive stays on disk.
                if (total > MAX_DOWNLOAD_BYTES) throw new IOException("download exceeded 500 MB");
                output.write(buffer, 0, read);
            }
        }
    }

    private void extractZip(Path archive, Path destination) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Only the last path element of each entry is kept, so "x/bin/ffmpeg.exe" is
                // written flat as ffmpeg.exe; if a name repeats, the later entry replaces the
                // earlier one.
                String name = Path.of(entry.getName()).getFileName().toString();
                if (name.equalsIgnoreCase("ffmpeg.exe") || name.equalsIgnoreCase("ffprobe.exe")) {
                    Files.copy(zip, destination.resolve(name), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private void extractTarXz(Path archive, Path destination) throws IOException, InterruptedException {
        Process process;
        try {
            // -J tells tar to decompress xz; the archive is unpacked in full, and tar must be on
            // the system path.
            process = new ProcessBuilder("tar", "-xJf", archive.toString(), "-C", destination.toString())
                    .redirectErrorStream(true).start();
        } catch (IOException exception) {
            throw new IOException("the Linux 'tar' command is unavailable", exception);
        }
        if (!process.waitFor(5, TimeUnit.MINUTES)) {
            process.destroyForcibly();
            throw new IOException("extracting FFmpeg timed out");
        }
        if (process.exitValue() != 0) {
            // Output is read only after tar exits and is decoded with the platform default
            // charset.
            throw new IOException("extracting FFmpeg failed: " + new String(process.getInputStream().readAllBytes()).trim());
        }
    }

    private void installBinary(Path unpacked, String executable) throws IOException {
        String fileName = executable + (isWindows() ? ".exe" : "");
        Path source;
        try (Stream<Path> files = Files.walk(unpacked)) {
            // The walk returns the first regular file whose name matches case-insensitively,
            // wherever it sits in the unpacked tree.
            source = files.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().equalsIgnoreCase(fileName))
                    .findFirst()
                    .orElseThrow(() -> new IOException(fileName + " was missing from the downloaded archive"));
        }
        Path target = toolsDirectory.resolve(fileName);
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        if (!isWindows()) {
            try {
                // These permissions are rwxr-xr-x; when the file system lacks POSIX attributes,
                // setExecutable(true, false) grants execute to all users instead.
                Files.setPosixFilePermissions(target, Set.of(
                        PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE,
                        PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.GROUP_READ,
                        PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.OTHERS_READ,
                        PosixFilePermission.OTHERS_EXECUTE));
            } catch (UnsupportedOperationException ignored) {
                if (!target.toFile().setExecutable(true, false)) {
                    throw new IOException("could not mark " + fileName + " as executable");
                }
            }
        }
    }

    private Platform platform() throws IOException {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        // Windows is handled only on a 64-bit architecture such as amd64; a 32-bit Windows such as
        // x86 falls through to the final throw.
        if (os.contains("win") && (arch.contains("64") || arch.equals("amd64"))) {
            return new Platform("ffmpeg-master-latest-win64-gpl.zip", ".zip", true);
        }
        if (os.contains("linux")) {
            // aarch64 or arm64 selects the ARM build; any other Linux architecture gets the x86-64
            // build.
            String target = arch.contains("aarch64") || arch.contains("arm64") ? "linuxarm64" : "linux64";
            return new Platform("ffmpeg-master-latest-" + target + "-gpl.tar.xz", ".tar.xz", false);
        }
        // Other systems, macOS included, throw here, and require converts the error into manual
        // instructions.
        throw new IOException("automatic FFmpeg installation is unsupported on " + System.getProperty("os.name"));
    }

    /**
     * Logs at SEVERE every time it is built, and adds the cause's message when one exists.
     */
    private IOException manualFailure(Exception cause) {
        String message = "Automatic FFmpeg installation failed" +
                (cause == null || cause.getMessage() == null ? "" : ": " + cause.getMessage()) +
                ". Download FFmpeg from " + DOWNLOAD_PAGE + " and place ffmpeg" +
                (isWindows() ? ".exe" : "") + " and ffprobe" + (isWindows() ? ".exe" : "") +
                " in " + toolsDirectory.toAbsolutePath() + ".";
        plugin.getLogger().severe(message);
        return new IOException(message);
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> files = Files.walk(root)) {
            // Reverse path order puts children before their parents, so each directory is already
            // empty when it is deleted.
            for (Path path : files.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(path);
        }
    }

    private record Platform(String asset, String extension, boolean zip) {}
}
