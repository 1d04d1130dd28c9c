/*
 * Starts, reloads and stops the radio plugin by building each service in dependency order during
 * enable and exposing the shared instances to commands and listeners through accessors. Enable
 * builds configuration, the track registry, the client-mod bridge and region guard first, then the
 * resource-pack builder, service and HTTP server, then radios, menu and crafting. After that it
 * registers listeners, the radio command, an optional placeholder expansion and usage metrics. Any
 * exception during enable is logged and the plugin disables itself, so services created after the
 * failing step stay null. Pack builds run on a virtual-thread executor, and an atomic flag allows
 * only one build at a time.
 */
package com.veltanor.pro;

import com.veltanor.pro.audio.TrackRegistry;
import com.veltanor.pro.command.RadioCommand;
import com.veltanor.pro.config.ConfigManager;
import com.veltanor.pro.config.MessageService;
import com.veltanor.pro.hook.ProximityPlaceholderExpansion;
import com.veltanor.pro.hook.RegionGuard;
import com.veltanor.pro.menu.RadioMenu;
import com.veltanor.pro.network.ClientModBridge;
import com.veltanor.pro.radio.CraftingService;
import com.veltanor.pro.radio.RadioManager;
import com.veltanor.pro.resourcepack.PackHttpServer;
import com.veltanor.pro.resourcepack.PackInfo;
import com.veltanor.pro.resourcepack.ResourcePackBuilder;
import com.veltanor.pro.resourcepack.ResourcePackService;

import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import org.bstats.charts.SingleLineChart;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class VeltaNorPlugin extends JavaPlugin {
    /** bStats service id. */
    public static final int BSTATS_PLUGIN_ID = 32774;

    /**
     * Each service field is assigned once in onEnable and stays null if enable failed before
     * reaching it.
     */
    private ConfigManager configs;
    private TrackRegistry tracks;
    private ClientModBridge clientMod;
    private RegionGuard worldGuard;
    private ResourcePackBuilder packBuilder;
    private ResourcePackService resourcePacks;
    private PackHttpServer httpServer;
    private RadioManager radios;
    private RadioMenu menu;
    private CraftingService crafting;
    private ProximityPlaceholderExpansion placeholderExpansion;
    private Metrics metrics;
    /**
     * Runs buildPackAsync work; onDisable calls shutdownNow, which interrupts a build still
     * running.
     */
    private ExecutorService workers;
    /**
     * Set while a pack build is queued or running, so a second request gets an empty Optional
     * instead of a parallel build.
     */
    private final AtomicBoolean packBuildInProgress = new AtomicBoolean();

    @Override
    public void onLoad() {
        // Runs in onLoad, which comes before every plugin's onEnable, so the region flags are
        // registered before enable-time setup.
        RegionGuard.registerWorldGuardFlags(this);
    }

    @Override
    public void onEnable() {
        try {
            // Created first so the executor exists before any service can start work.
            workers = Executors.newVirtualThreadPerTaskExecutor();
            configs = new ConfigManager(this);
            // Configuration is initialised before any other service is built, because later
            // constructors and reloads read it.
            configs.initialize();
            tracks = new TrackRegistry(this);
            tracks.loadManifest();
            clientMod = new ClientModBridge(this);
            clientMod.register();
            worldGuard = RegionGuard.create(this);
            worldGuard.reload();
            packBuilder = new ResourcePackBuilder(this, tracks);
            resourcePacks = new ResourcePackService(this, packBuilder);
            httpServer = new PackHttpServer(this, tracks);
            // A failed HTTP start is only logged, so the plugin still enables without the built-in
            // pack server.
            startHttpSafely();
            radios = new RadioManager(this, tracks, clientMod, worldGuard);
            menu = new RadioMenu(this, radios);
            crafting = new CraftingService(this);
            radios.start();
            crafting.reload();
            getServer().getPluginManager().registerEvents(radios, this);
            getServer().getPluginManager().registerEvents(menu, this);
            getServer().getPluginManager().registerEvents(resourcePacks, this);
            RadioCommand radioCommand = new RadioCommand(this);
            // getCommand returns null when plugin.yml does not declare the command; the throw
            // below lands in the catch and disables the plugin.
            PluginCommand command = getCommand("radio");
            if (command == null) {
                throw new IllegalStateException("The radio command is missing from plugin.yml");
            }
            command.setExecutor(radioCommand);
            command.setTabCompleter(radioCommand);
            // The expansion is registered only when the config switch, which defaults to true, is
            // on and PlaceholderAPI is enabled; diagnostics reports CONNECTED based on whether
            // this field is set.
            if (getConfig().getBoolean("integrations.placeholderapi.enabled", true)
                    && getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
                placeholderExpansion = new ProximityPlaceholderExpansion(this);
                placeholderExpansion.register();
            }
            metrics = new Metrics(this, BSTATS_PLUGIN_ID);
            // The hosting mode is upper-cased so values such as "external" and "EXTERNAL" fall
            // into one chart slice.
            metrics.addCustomChart(new SimplePie("hosting_mode", () ->
                    getConfig().getString("resource-pack.hosting-mode", "EXTERNAL").toUpperCase(Locale.ROOT)));
            metrics.addCustomChart(new SimplePie("client_mod_enabled", () ->
                    getConfig().getBoolean("client-mod.enabled", true) ? "enabled" : "disabled"));
            // These suppliers read live counts each time the metrics library collects data, not
            // once at enable.
            metrics.addCustomChart(new SingleLineChart("radio_tiers", () -> configs.tiers().size()));
            metrics.addCustomChart(new SingleLineChart("placed_radios", () -> radios.radios().size()));
            getLogger().info("Proximity Radio Free enabled for Paper 1.21.7 through 26.2+.");
        } catch (Exception exception) {
            getLogger().log(Level.SEVERE, "Proximity Radio Free could not start safely.", exception);
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // Each service is null-checked because a failed enable can leave later fields unset.
        if (radios != null) radios.stop();
        if (httpServer != null) httpServer.stop();
        if (clientMod != null) clientMod.unregister();
        if (placeholderExpansion != null) placeholderExpansion.unregister();
        if (metrics != null) metrics.shutdown();
        if (workers != null) workers.shutdownNow();
    }

    /**
     * Re-runs the enable-time setup steps in the same order, but without null checks, so it must
     * only be called after a successful enable. Calling startHttpSafely again gives a server that
     * failed earlier another attempt, and failures are only logged.
     */
    public void reloadAll() {
        configs.reload();
        tracks.loadManifest();
        worldGuard.reload();
        resourcePacks.reloadExisting();
        startHttpSafely();
        radios.restartTasks();
        crafting.reload();
    }

    /**
     * Any exception from start is logged at SEVERE and swallowed, so callers continue with the
     * server stopped.
     */
    private void startHttpSafely() {
        try {
            httpServer.start();
        } catch (Exception exception) {
            getLogger().log(Level.SEVERE, "The built-in resource-pack HTTP server could not start", exception);
        }
    }

    public Optional<CompletableFuture<PackInfo>> buildPackAsync() {
        // compareAndSet moves the flag from false to true atomically; if it was already true,
        // another build owns it and empty is returned.
        if (!packBuildInProgress.compareAndSet(false, true)) return Optional.empty();
        try {
            CompletableFuture<PackInfo> future = CompletableFuture.supplyAsync(() -> {
                // Checked exceptions from build are wrapped in CompletionException so the returned
                // future completes exceptionally instead of failing to compile or losing the
                // cause.
                try { return resourcePacks.build(); }
                catch (Exception exception) { throw new CompletionException(exception); }
            }, workers).whenComplete((pack, throwable) -> packBuildInProgress.set(false));
            return Optional.of(future);
        } catch (RuntimeException exception) {
            // If scheduling itself throws, for example after the executor was shut down, the flag
            // is reset so later builds are not locked out.
            packBuildInProgress.set(false);
            throw exception;
        }
    }

    /**
     * Only a snapshot; a build may start or finish right after this returns.
     */
    public boolean packBuildInProgress() { return packBuildInProgress.get(); }

    public Map<String, String> diagnostics() {
        // A LinkedHashMap keeps the report entries in the order they are put, which is the order
        // they are displayed in.
        LinkedHashMap<String, String> report = new LinkedHashMap<>();
        report.put("Paper", getServer().getVersion());
        report.put("Java", System.getProperty("java.version"));
        report.put("Tiers", String.valueOf(configs.tiers().size()));
        report.put("Tracks", String.valueOf(tracks.tracks().size()));
        report.put("Placed radios", String.valueOf(radios.radios().size()));
        // Only looks up the tools and never installs them, so a missing tool shows as NOT FOUND.
        report.put("FFmpeg", tracks.converter().ffmpeg().orElse("NOT FOUND"));
        report.put("FFprobe", tracks.converter().ffprobe().orElse("NOT FOUND"));
        report.put("WorldGuard", worldGuard.available() ? "CONNECTED" : "DISABLED / NOT INSTALLED");
        report.put("PlaceholderAPI", placeholderExpansion != null ? "CONNECTED" : "DISABLED / NOT INSTALLED");
        report.put("HTTP server", httpServer.running() ? "RUNNING" : "STOPPED");
        PackInfo pack = resourcePacks.current();
        report.put("Resource pack", pack == null ? "NOT BUILT" : pack.file().toString());
        report.put("Pack SHA-1", pack == null ? "N/A" : pack.sha1Hex());
        report.put("Pack size", pack == null ? "N/A" : pack.size() + " bytes");
        // The URL key depends on the hosting mode: EXTERNAL, matched case-insensitively and also
        // the default, reads resource-pack.external.url; any other mode reads
        // resource-pack.builtin.public-url; an absent key gives NOT SET.
        report.put("Pack URL", getConfig().getString(
                getConfig().getString("resource-pack.hosting-mode", "EXTERNAL").equalsIgnoreCase("EXTERNAL")
                        ? "resource-pack.external.url" : "resource-pack.builtin.public-url", "NOT SET"));
        // Readability is checked on disk at call time, so a deleted pack file shows NO even while
        // pack metadata is still held.
        report.put("Pack file readable", pack != null && Files.isReadable(pack.file()) ? "YES" : "NO");
        return report;
    }

    public ConfigManager configs() { return configs; }
    public MessageService messages() { return configs.messages(); }
    public TrackRegistry tracks() { return tracks; }
    public ClientModBridge clientMod() { return clientMod; }
    public ResourcePackService resourcePacks() { return resourcePacks; }
    public RadioManager radios() { return radios; }
    public RadioMenu menu() { return menu; }
}
