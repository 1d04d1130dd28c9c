/* Stand-in server for Paper (no registry serves it here); not the real Paper. */
package standin;

import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.PlainMessageDialogBody;
import io.papermc.paper.registry.data.dialog.input.NumberRangeDialogInput;
import io.papermc.paper.registry.data.dialog.type.MultiActionType;
import java.util.HexFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

/** An offline-mode player: its id comes from its name, and all it gets is written to the output. */
public final class StandinPlayer implements Player, PlayerGameConnection {
    private final StandinServer server;
    private final String name;
    private final UUID id;
    private final Things.Inventory inventory = new Things.Inventory();
    final Set<String> granted = new HashSet<>();
    boolean op, online;
    private Location location;
    private GameMode gameMode = GameMode.SURVIVAL;
    private Dialog dialog;
    private UUID lastPack;

    StandinPlayer(StandinServer server, String name) { this.server = server; this.name = name; this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()); }

    private void out(String text) { server.output().line(name, text); }
    public UUID getUniqueId() { return id; }
    public String getName() { return name; }
    /**
     * Before setLocation has run, location is null and this throws, while a Bukkit player always
     * has a location.
     */
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location.clone(); }
    public void setLocation(Location value) { location = value.clone(); }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode value) { gameMode = value; }
    public PlayerInventory getInventory() { return inventory; }
    public boolean isOnline() { return online; }
    public Player getPlayer() { return online ? this : null; }
    /**
     * An op gets every node here, while Bukkit denies an op the nodes whose default is false or
     * not op.
     */
    public boolean hasPermission(String node) { return op || server.permitted(granted, node); }
    public Dialog dialog() { return dialog; }
    public UUID lastPack() { return lastPack; }

    public void sendMessage(String message) { out("chat " + message); }
    @Override public void sendMessage(Component message) { out("chat " + Output.plain(message)); }
    @Override public void sendActionBar(Component message) { out("actionbar " + Output.plain(message)); }
    public void playSound(Location at, String sound, SoundCategory category, float volume, float pitch) { out(String.format(Locale.ROOT, "sound %s at %.1f %.1f %.1f %s %.3f %.1f", sound, at.getX(), at.getY(), at.getZ(), category, volume, pitch)); }
    public void stopSound(String sound, SoundCategory category) { out("stopsound " + sound); }
    public void spawnParticle(Particle particle, Location at, int count, double offsetX, double offsetY, double offsetZ, double extra) { out(String.format(Locale.ROOT, "particle %s at %.2f %.2f %.2f", particle, at.getX(), at.getY(), at.getZ())); }
    public void setResourcePack(UUID packId, String url, byte[] hash, String prompt, boolean force) { lastPack = packId; out("resourcepack " + packId + " " + url + " " + HexFormat.of().formatHex(hash) + " " + force + (prompt == null || prompt.isEmpty() ? "" : " \"" + prompt + "\"")); }
    /**
     * No PlayerKickEvent is fired here, unlike Paper.
     */
    public void kick(Component message) { if (!online) return; out("kicked " + Output.plain(message)); server.quit(this); }
    /**
     * An unregistered outgoing channel is not refused here, unlike Bukkit, which throws.
     */
    public void sendPluginMessage(Plugin source, String channel, byte[] message) { out("plugin-message " + channel + " " + HexFormat.of().formatHex(message)); }

    /** Shows the dialog: its title, body lines, inputs (key, range, initial value) and buttons (label and the key that click takes). */
    @Override public void showDialog(DialogLike like) {
        // Any body, input or dialog type other than the ones these casts expect throws
        // ClassCastException here, while Paper shows any dialog.
        dialog = (Dialog) like;
        out("dialog " + Output.plain(dialog.base().title()));
        dialog.base().body().forEach(body -> out("  " + Output.plain(((PlainMessageDialogBody) body).contents()).replace("\n", "\n  ")));
        dialog.base().inputs().forEach(input -> { NumberRangeDialogInput range = (NumberRangeDialogInput) input; out(String.format(Locale.ROOT, "  input %s %s %.0f..%.0f = %.0f", range.key(), Output.plain(range.label()), range.start(), range.end(), range.initial() == null ? range.start() : range.initial())); });
        for (ActionButton button : ((MultiActionType) dialog.type()).actions()) {
            String key = button.action() instanceof DialogAction.CustomClickAction click ? click.id().asString() : "-";
            out("  button [" + Output.plain(button.label()) + "] " + key);
        }
    }
}
