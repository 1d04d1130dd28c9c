/*
 * Exchanges binary plugin messages with a client mod over one channel. A client sends a hello
 * carrying its protocol number. On a match, the player is recorded as modded and gets a welcome
 * with the protocol and plugin version, and on first detection the radio manager is notified on
 * the main thread. Outbound play, stop, seek, volume and range packets start with a type byte,
 * then the radio UUID as two longs, in DataOutputStream's big-endian order. Entries leave the
 * modded set only through forget or unregister.
 */
package com.veltanor.pro.network;

import com.veltanor.pro.VeltaNorPlugin;
import com.veltanor.pro.model.RadioInstance;
import com.veltanor.pro.model.RadioTier;
import com.veltanor.pro.model.Track;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.jetbrains.annotations.NotNull;

/** Typed, versioned bridge used by Proximity Radio Client. */
public final class ClientModBridge implements PluginMessageListener {
    public static final String CHANNEL = "veltanor:main";
    /**
     * A hello must carry exactly this value, and the same value goes back in the welcome, so both
     * sides must change it together.
     */
    public static final int PROTOCOL = 2;

    /**
     * Client and server type codes are separate spaces, so the hello and the welcome can both be
     * 1.
     */
    private static final int CLIENT_HELLO = 1;
    private static final int SERVER_WELCOME = 1;
    private static final int SERVER_PLAY = 2;
    private static final int SERVER_STOP = 3;
    private static final int SERVER_SEEK = 4;
    private static final int SERVER_VOLUME = 5;

    private final VeltaNorPlugin plugin;
    /**
     * Concurrent key set, so the message handler and other callers can add and read without
     * external locking.
     */
    private final Set<UUID> moddedPlayers = ConcurrentHashMap.newKeySet();

    public ClientModBridge(VeltaNorPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Incoming registration lets hellos arrive; outgoing registration must exist before
     * sendPluginMessage can use the channel.
     */
    public void register() {
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, CHANNEL, this);
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, CHANNEL);
    }

    public void unregister() {
        plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, CHANNEL, this);
        plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, CHANNEL);
        moddedPlayers.clear();
    }

    @Override
    public void onPluginMessageReceived(@NotNull String channel, @NotNull Player player, byte @NotNull [] message) {
        // Payloads over 1024 bytes are dropped before parsing; a valid hello needs only 5 bytes, a
        // type byte and an int.
        if (!CHANNEL.equals(channel) || message.length > 1024) {
            return;
        }
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(message))) {
            int type = input.readUnsignedByte();
            if (type != CLIENT_HELLO) {
                return;
            }
            // On a mismatch the player is logged but not recorded, so isModded stays false for
            // them.
            int protocol = input.readInt();
            if (protocol != PROTOCOL) {
                plugin.getLogger().warning("Player " + player.getName() + " uses incompatible Proximity Radio Client protocol " + protocol + ".");
                return;
            }
            // add returns false for a repeat hello, so the welcome is re-sent each time but the
            // detection callback runs once until forget removes the player.
            boolean newlyDetected = moddedPlayers.add(player.getUniqueId());
            send(player, output -> {
                output.writeByte(SERVER_WELCOME);
                output.writeInt(PROTOCOL);
                output.writeUTF(plugin.getPluginMeta().getVersion());
            });
            if (newlyDetected) {
                // Runs on the main thread; the radio manager may be null and the player may have
                // left by the time the task runs, hence both checks.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (plugin.radios() != null && player.isOnline()) {
                        plugin.radios().onClientModDetected(player);
                    }
                });
            }
        } catch (IOException ignored) {
        }
    }

    public boolean isModded(Player player) {
        // The config flag is read on every call, so turning the client mod off treats every player
        // as unmodded without clearing the set.
        return plugin.getConfig().getBoolean("client-mod.enabled", true) && moddedPlayers.contains(player.getUniqueId());
    }

    public void forget(Player player) {
        moddedPlayers.remove(player.getUniqueId());
    }

    /**
     * Field order must match the client decoder: type, radio UUID, audio URL, track id, position
     * clamped to 0, duration, block-centre x, y and z, range, both volumes, proximity and
     * directional flags, and the falloff name.
     */
    public void play(Player player, RadioInstance radio, RadioTier tier, Track track, long positionMillis, float globalVolume, float privateVolume) {
        String audioUrl = audioUrl(track.id());
        send(player, output -> {
            output.writeByte(SERVER_PLAY);
            writeUuid(output, radio.id());
            output.writeUTF(audioUrl);
            output.writeUTF(track.id());
            output.writeLong(Math.max(0L, positionMillis));
            output.writeLong(track.durationMillis());
            output.writeDouble(radio.x() + 0.5d);
            output.writeDouble(radio.y() + 0.5d);
            output.writeDouble(radio.z() + 0.5d);
            // Uses the instance override when it is above zero, else the tier's maxDistance.
            output.writeFloat((float) radio.effectiveDistance(tier.maxDistance()));
            output.writeFloat(globalVolume);
            output.writeFloat(privateVolume);
            output.writeBoolean(tier.proximity());
            output.writeBoolean(tier.directionalAudio());
            output.writeUTF(tier.falloff().name());
        });
    }

    public void stop(Player player, UUID radioId) {
        send(player, output -> {
            output.writeByte(SERVER_STOP);
            writeUuid(output, radioId);
        });
    }

    public void seek(Player player, UUID radioId, long positionMillis) {
        send(player, output -> {
            output.writeByte(SERVER_SEEK);
            writeUuid(output, radioId);
            output.writeLong(Math.max(0L, positionMillis));
        });
    }

    public void volume(Player player, UUID radioId, float globalVolume, float privateVolume) {
        send(player, output -> {
            output.writeByte(SERVER_VOLUME);
            writeUuid(output, radioId);
            output.writeFloat(globalVolume);
            output.writeFloat(privateVolume);
        });
    }

    public void range(Player player, UUID radioId, float range) {
        send(player, output -> {
            // Range packets use type 6, written as a literal.
            output.writeByte(6);
            writeUuid(output, radioId);
            output.writeFloat(range);
        });
    }

    /**
     * In EXTERNAL mode the configured external URL is returned as is. Otherwise the last path
     * segment of the builtin public URL is replaced, so a URL ending in /packs/pack.zip gives
     * .../packs/audio/<id>.ogg. In a scheme-and-host-only URL, the last slash is the second one of
     * "//" (indexOf 6, slash 7), so slash > 7 fails and the whole string is kept, minus any
     * trailing slash.
     */
    private String audioUrl(String trackId) {
        String mode = plugin.getConfig().getString("resource-pack.hosting-mode", "EXTERNAL");
        if (mode.equalsIgnoreCase("EXTERNAL")) {
            return plugin.getConfig().getString("resource-pack.external.url", "");
        }
        String pack = plugin.getConfig().getString("resource-pack.builtin.public-url", "");
        if (pack == null || pack.isBlank()) {
            return "";
        }
        int slash = pack.lastIndexOf('/');
        String base = slash > pack.indexOf("//") + 1 ? pack.substring(0, slash) : trimSlash(pack);
        return base + "/audio/" + trackId + ".ogg";
    }

    private static String trimSlash(String value) {
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }

    /**
     * Offline players are skipped; each packet is built in a fresh buffer, and an encoding error
     * is only logged, so nothing is sent.
     */
    private void send(Player player, PacketWriter writer) {
        if (!player.isOnline()) {
            return;
        }
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             DataOutputStream output = new DataOutputStream(bytes)) {
            writer.write(output);
            player.sendPluginMessage(plugin, CHANNEL, bytes.toByteArray());
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not encode client packet: " + exception.getMessage());
        }
    }

    /**
     * Writes the UUID as 16 bytes, most significant half first, matching the order the client
     * reads back.
     */
    private static void writeUuid(DataOutputStream output, UUID uuid) throws IOException {
        output.writeLong(uuid.getMostSignificantBits());
        output.writeLong(uuid.getLeastSignificantBits());
    }

    @FunctionalInterface
    private interface PacketWriter {
        void write(DataOutputStream output) throws IOException;
    }
}
