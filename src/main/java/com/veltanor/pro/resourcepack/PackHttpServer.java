package com.veltanor.pro.resourcepack;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.veltanor.pro.VeltaNorPlugin;
import com.veltanor.pro.audio.TrackRegistry;
import com.veltanor.pro.model.Track;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * The built-in host, used by every hosting mode other than EXTERNAL as its callers read it:
 * serves resourcepack.zip at the path of resource-pack.builtin.public-url and each track's
 * converted .ogg at audio/<id>.ogg beside it, the URL the client mod is sent.
 */
public final class PackHttpServer {
    private final VeltaNorPlugin plugin; private final TrackRegistry tracks;
    private HttpServer server; private ExecutorService executor;

    public PackHttpServer(VeltaNorPlugin plugin, TrackRegistry tracks) { this.plugin = plugin; this.tracks = tracks; }

    /**
     * Stops any running server first, so a reload applies changed settings. In EXTERNAL mode
     * nothing listens afterwards. A failed bind or an unparsable public URL throws.
     */
    public synchronized void start() throws IOException {
        stop();
        FileConfiguration config = plugin.getConfig();
        if ("EXTERNAL".equalsIgnoreCase(config.getString("resource-pack.hosting-mode", "EXTERNAL"))) return;
        String bindAddress = config.getString("resource-pack.builtin.bind-address", "0.0.0.0");
        int port = config.getInt("resource-pack.builtin.port", 8765);
        String packPath = pathOf(config.getString("resource-pack.builtin.public-url", ""));
        // Same directory as the pack, matching ClientModBridge.audioUrl: "/x/pack.zip" gives "/x/audio/".
        String audioPrefix = packPath.substring(0, packPath.lastIndexOf('/') + 1) + "audio/";
        Path pack = plugin.getDataFolder().toPath().resolve("resourcepack/resourcepack.zip");
        HttpServer created = HttpServer.create(new InetSocketAddress(bindAddress, port), 0);
        ExecutorService workers = Executors.newVirtualThreadPerTaskExecutor();
        created.setExecutor(workers);
        created.createContext("/", exchange -> handle(exchange, packPath, audioPrefix, pack));
        created.start();
        server = created; executor = workers;
        plugin.getLogger().info("Built-in resource-pack host listening on " + bindAddress + ":" + port
                + ", serving " + packPath + " and " + audioPrefix + "<track>.ogg");
    }

    public synchronized void stop() {
        if (server != null) { server.stop(0); server = null; }
        if (executor != null) { executor.shutdownNow(); executor = null; }
    }

    public synchronized boolean running() { return server != null; }

    /** "http://host:8765", "http://host:8765/" and an unset URL all give "/". */
    private static String pathOf(String url) {
        String path = URI.create(url.trim()).getPath();
        return path == null || path.isEmpty() ? "/" : path;
    }

    /**
     * Any path other than the pack or a known track's audio, or a file missing on disk, is 404.
     * The file is opened before its size is read, so a pack replaced mid-request is still sent
     * whole from the old file.
     */
    private void handle(HttpExchange exchange, String packPath, String audioPrefix, Path pack) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            Path file = null; String type = null;
            if (path.equals(packPath)) { file = pack; type = "application/zip"; }
            else if (path.startsWith(audioPrefix) && path.endsWith(".ogg")) {
                String id = path.substring(audioPrefix.length(), path.length() - ".ogg".length());
                file = tracks.track(id).map(Track::convertedFile).orElse(null); type = "audio/ogg";
            }
            if (file == null || !Files.isRegularFile(file)) { exchange.sendResponseHeaders(404, -1); return; }
            try (FileChannel channel = FileChannel.open(file)) {
                exchange.getResponseHeaders().set("Content-Type", type);
                // 0 would mean chunked to HttpServer; -1 is its "no body".
                exchange.sendResponseHeaders(200, channel.size() == 0 ? -1 : channel.size());
                try (OutputStream body = exchange.getResponseBody()) { Channels.newInputStream(channel).transferTo(body); }
            }
        }
    }
}
