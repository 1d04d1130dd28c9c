/*
 * Offers the built resource pack to players and, in required mode, kicks those who do not load it
 * within a grace period. current holds the pack from the last build or inspection of the existing
 * zip. Per-player state is kept in three maps: who has loaded, each player's grace deadline, and
 * each player's scheduled kick task. Join starts the deadline. send and status events schedule or
 * cancel kicks against it. Quit clears all state for that player.
 */
package com.veltanor.pro.resourcepack;

import com.veltanor.pro.VeltaNorPlugin;
import com.veltanor.pro.config.MessageService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.scheduler.BukkitTask;

public final class ResourcePackService implements Listener {
    /**
     * Stable identity for Radio's managed pack URL. It prevents Radio's grace
     * clock and kick decision from applying to unrelated server packs.
     */
    public static final UUID PACK_ID =
            UUID.fromString("7545af85-191d-4a37-a6e8-50524f616469");
    private final VeltaNorPlugin plugin;
    private final ResourcePackBuilder builder;
    /**
     * Null when no pack file exists or inspection failed; send then offers nothing.
     */
    private volatile PackInfo current;
    /**
     * Players whose client reported SUCCESSFULLY_LOADED for this pack since they were last sent
     * it.
     */
    private final Set<UUID> loadedPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Absolute epoch-millisecond deadlines after which a required-mode kick fires.
     */
    private final Map<UUID, Long> graceDeadlines = new ConcurrentHashMap<>();
    /**
     * At most one kick task per player; a new one always cancels the old one first.
     */
    private final Map<UUID, BukkitTask> pendingKicks = new ConcurrentHashMap<>();

    public ResourcePackService(VeltaNorPlugin plugin, ResourcePackBuilder builder) {
        // The constructor inspects an existing zip so a pack from a previous run can be served
        // without rebuilding.
        this.plugin = plugin; this.builder = builder; reloadExisting();
    }

    public void reloadExisting() {
        Path file = plugin.getDataFolder().toPath().resolve("resourcepack/resourcepack.zip");
        // With no zip on disk, any previously held pack info is dropped.
        if (!Files.isRegularFile(file)) { current = null; return; }
        try { current = builder.inspect(file); }
        catch (IOException exception) { plugin.getLogger().log(Level.WARNING, "Could not inspect existing resource pack", exception); current = null; }
    }

    public PackInfo build() throws IOException, InterruptedException {
        PackInfo built = builder.build();
        // current is replaced only after a successful build, so a failed build keeps serving the
        // previous pack.
        current = built;
        return built;
    }

    /**
     * The public entry restarts the grace clock, unlike the delayed send on join.
     */
    public boolean send(Player player) { return send(player, true); }

    /**
     * Sends the managed pack if a pack and a URL are available. In required
     * mode a kick is scheduled for when the grace window runs out.
     */
    private boolean send(Player player, boolean resetGracePeriod) {
        // Read once into a local so the whole call uses the same pack even if a rebuild replaces
        // current meanwhile.
        PackInfo pack = current;
        if (pack == null) return false;
        String mode = plugin.getConfig().getString("resource-pack.hosting-mode", "EXTERNAL");
        // Only "EXTERNAL" (case-insensitive) uses the external URL; every other mode uses the
        // builtin public URL.
        String url = mode.equalsIgnoreCase("EXTERNAL")
                ? plugin.getConfig().getString("resource-pack.external.url", "")
                : plugin.getConfig().getString("resource-pack.builtin.public-url", "");
        if (url == null || url.isBlank()) return false;

        MessageService messages = plugin.messages();
        String prompt = PlainTextComponentSerializer.plainText()
                .serialize(messages.component("resource-pack-prompt"));
        boolean required = plugin.getConfig().getBoolean("resource-pack.required", true);
        long graceSeconds = requiredKickDelaySeconds();
        UUID playerId = player.getUniqueId();
        // A resend invalidates any earlier load confirmation until the client reports success
        // again.
        loadedPlayers.remove(playerId);
        cancelPendingKick(playerId);
        if (resetGracePeriod) {
            graceDeadlines.put(playerId, graceDeadline(graceSeconds));
        } else {
            // The join path keeps the deadline set in onJoin, so the join delay counts toward the
            // grace period.
            graceDeadlines.putIfAbsent(playerId, graceDeadline(graceSeconds));
        }
        /* The client is only forced in required mode without a grace period. */
        boolean forceImmediately = required && graceSeconds == 0;
        player.setResourcePack(PACK_ID, url, pack.sha1(), prompt, forceImmediately);
        // With a grace period the kick is scheduled regardless of the client's answer, and only
        // SUCCESSFULLY_LOADED cancels it. A forced client is only kicked on a failure status.
        if (required && !forceImmediately) scheduleKick(player, "resource-pack-required-kick");
        return true;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        /* A reconnect may reuse the UUID but must never reuse an older clock. */
        loadedPlayers.remove(playerId);
        cancelPendingKick(playerId);
        // The deadline starts at join time, before the delayed send, regardless of whether a pack
        // is sent.
        graceDeadlines.put(playerId, graceDeadline(requiredKickDelaySeconds()));
        if (!plugin.getConfig().getBoolean("resource-pack.send-on-join", true)) return;
        long delay = Math.max(0, plugin.getConfig().getLong("resource-pack.join-delay-ticks", 20));
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The player may have left during the delay, so the send is skipped for offline
            // players.
            if (event.getPlayer().isOnline()) send(event.getPlayer(), false);
        }, delay);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        loadedPlayers.remove(playerId);
        graceDeadlines.remove(playerId);
        cancelPendingKick(playerId);
    }

    @EventHandler
    public void onStatus(PlayerResourcePackStatusEvent event) {
        // Status events for other packs are ignored, so their results never affect loaded state or
        // kicks.
        if (!PACK_ID.equals(event.getID())) return;
        boolean required = plugin.getConfig().getBoolean("resource-pack.required", true);
        switch (event.getStatus()) {
            case SUCCESSFULLY_LOADED -> {
                UUID playerId = event.getPlayer().getUniqueId();
                // Success clears the deadline and any pending kick, so later statuses for this
                // player start a fresh grace clock.
                loadedPlayers.add(playerId); graceDeadlines.remove(playerId);
                cancelPendingKick(playerId);
                if (plugin.getConfig().getBoolean("resource-pack.notify-on-load", false)) plugin.messages().send(event.getPlayer(), "resource-pack-loaded"); }
            case DECLINED -> {
                /* A declined pack only leads to a kick in required mode. */
                if (!required) break;
                // The kick fires at the remaining grace deadline rather than instantly, so a
                // client that then loads in time escapes it.
                scheduleKick(event.getPlayer(), "resource-pack-required-kick");
            }
            case FAILED_DOWNLOAD, INVALID_URL, FAILED_RELOAD, DISCARDED -> {
                // Statuses after a successful load can revoke it, so the pending kick's check sees
                // the player as not loaded.
                loadedPlayers.remove(event.getPlayer().getUniqueId());
                if (!required) break;
                scheduleKick(event.getPlayer(), "resource-pack-download-failed-kick");
            }
            default -> {}
        }
    }

    private void scheduleKick(Player player, String messageKey) {
        UUID playerId = player.getUniqueId();
        cancelPendingKick(playerId);
        /* The deadline is continuous across transient client states. */
        long deadline = graceDeadlines.computeIfAbsent(
                playerId, ignored -> graceDeadline(requiredKickDelaySeconds()));
        // An expired deadline gives a delay of 0.
        long remainingMillis = Math.max(0, deadline - System.currentTimeMillis());
        // Rounds milliseconds up to 50 ms ticks; for example 1001 ms becomes (1001+49)/50 = 21
        // ticks and 1000 ms becomes 20.
        long delayTicks = (remainingMillis + 49) / 50;
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            pendingKicks.remove(playerId);
            graceDeadlines.remove(playerId);
            // The conditions are rechecked when the task runs: the player may have left, loaded
            // the pack, or required mode may have been switched off in the config.
            if (player.isOnline()
                    && plugin.getConfig().getBoolean("resource-pack.required", true)
                    && !loadedPlayers.contains(playerId)) {
                player.kick(plugin.messages().component(messageKey));
            }
        }, delayTicks);
        pendingKicks.put(playerId, task);
    }

    private void cancelPendingKick(UUID playerId) {
        BukkitTask task = pendingKicks.remove(playerId);
        if (task != null) task.cancel();
    }

    /**
     * Grace period before a required-mode kick. Negative values are treated
     * as zero.
     */
    private long requiredKickDelaySeconds() {
        // The default is 20 seconds.
        return Math.max(0, plugin.getConfig()
                .getLong("resource-pack.required-kick-delay-seconds", 20));
    }

    /** Saturates deliberately instead of letting absurd configuration wrap. */
    private long graceDeadline(long graceSeconds) {
        // Example: 20 seconds gives now + 20000. A value above Long.MAX_VALUE/1000, or a sum past
        // Long.MAX_VALUE, yields Long.MAX_VALUE instead of wrapping to a past time.
        long graceMillis = graceSeconds > Long.MAX_VALUE / 1000
                ? Long.MAX_VALUE : graceSeconds * 1000;
        long now = System.currentTimeMillis();
        return graceMillis > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + graceMillis;
    }
    public PackInfo current() { return current; }
    /**
     * With send-on-join disabled every player counts as ready; otherwise only players with a
     * confirmed load.
     */
    public boolean isReady(Player player) { return !plugin.getConfig().getBoolean("resource-pack.send-on-join", true) || loadedPlayers.contains(player.getUniqueId()); }
}
