package com.veltanor.pro;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import standin.Console;
import standin.Output;
import standin.StandinPlayer;
import standin.StandinServer;

/** The stand-in server with this plug-in loaded from the test class path, driven by console lines. */
final class Host implements AutoCloseable {
    final Path folder;
    final StandinServer server;
    final Console console;
    final Output output = new Output(null);

    Host(Path folder, String... installed) throws Exception {
        this.folder = folder;
        com.sk89q.worldguard.WorldGuard.getInstance().getPlatform().getRegionContainer().clearRegions();
        Path config = folder.resolve("plugins/VeltaNor/config.yml");
        if (!Files.exists(config)) {
            Files.createDirectories(config.getParent());
            try (var stream = getClass().getResourceAsStream("/config.yml")) { Files.writeString(config, new String(stream.readAllBytes()).replace("url: \"\"", "url: \"http://localhost/pack.zip\"")); }
        }
        server = new StandinServer(folder.toFile(), Set.of(installed), output);
        console = new Console(server);
        server.load(getClass().getClassLoader());
        server.enablePlugins();
    }

    /** Runs console lines; "wait N" ticks N times at once. */
    Host run(String... lines) {
        for (String line : lines) ticks(console.execute(line));
        return this;
    }

    void ticks(long count) { for (long i = 0; i < count; i++) server.tick(); }

    /** Ticks (sleeping 50 ms a tick) until a line matches, for work done on other threads or in real time. */
    String await(String part, int maxTicks) throws InterruptedException {
        for (int i = 0; i < maxTicks; i++) {
            String found = lines().stream().filter(line -> line.contains(part)).findFirst().orElse(null);
            if (found != null) return found;
            server.tick();
            Thread.sleep(50);
        }
        throw new AssertionError("No line with '" + part + "' in:\n" + String.join("\n", lines()));
    }

    List<String> lines() { return output.lines(); }
    List<String> lines(String part) { return lines().stream().filter(line -> line.contains(part)).toList(); }
    boolean has(String part) { return lines().stream().anyMatch(line -> line.contains(part)); }
    void clear() { output.clear(); }
    /** Fails with the whole output unless each part stands in some line. */
    void expect(String... parts) { for (String part : parts) if (!has(part)) throw new AssertionError("No line with '" + part + "' in:\n" + String.join("\n", lines())); }
    Path data() { return folder.resolve("plugins/VeltaNor"); }
    StandinPlayer player(String name) { return server.player(name); }

    /** Copies the tracks into the tracks folder and builds the pack. */
    Host zip(Path... tracks) throws Exception {
        for (Path track : tracks) Files.copy(track, data().resolve("tracks").resolve(track.getFileName()));
        clear();
        run("radio zip");
        await("SHA-1", 600);
        return this;
    }

    /** A player who joined at x y z and whose client loaded the pack. */
    Host listener(String name, double x, double y, double z) {
        return run("join " + name + " " + x + " " + y + " " + z, "wait 25", "pack " + name + " SUCCESSFULLY_LOADED");
    }

    @Override public void close() { server.disablePlugins(); }

    /** A tone made with ffmpeg: name.ext of the given seconds, with a title tag. */
    static Path tone(Path directory, String file, double seconds, String title) throws IOException, InterruptedException {
        Path target = directory.resolve(file);
        Process process = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=8000:duration=" + seconds,
                "-metadata", "title=" + title, "-ac", "1", target.toString()).redirectErrorStream(true).start();
        if (process.waitFor() != 0) throw new IOException("ffmpeg failed: " + new String(process.getInputStream().readAllBytes()));
        return target;
    }

    static int freePort() throws IOException { try (ServerSocket socket = new ServerSocket(0)) { return socket.getLocalPort(); } }

    static void edit(Path file, String from, String to) throws IOException {
        String text = Files.readString(file);
        if (!text.contains(from)) throw new AssertionError(from + " not in " + file);
        Files.writeString(file, text.replace(from, to));
    }
}
