/* Stand-in server for Paper (no registry serves it here); not the real Paper. */
package standin;

import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.StateFlag;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.event.player.PlayerCustomClickEvent;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.NumberRangeDialogInput;
import io.papermc.paper.registry.data.dialog.type.MultiActionType;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The console: each line is one host action (see the README). Start it with
 * {@code java -jar standin-server.jar [--plugins WorldGuard,PlaceholderAPI] FOLDER}; it ticks 20 times a second and
 * ends on "stop" or at the end of its input.
 */
public final class Console {
    private final StandinServer server;
    private final CommandSender console;

    public Console(StandinServer server) {
        this.server = server;
        Output output = server.output();
        this.console = new CommandSender() {
            public void sendMessage(String message) { output.line("console", message); }
            @Override public void sendMessage(Component message) { output.line("console", Output.plain(message)); }
            public String getName() { return "CONSOLE"; }
            public boolean hasPermission(String name) { return true; }
        };
    }

    public static void main(String[] args) throws Exception {
        Set<String> installed = new LinkedHashSet<>();
        String folder = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--plugins") && i + 1 < args.length) installed.addAll(Arrays.asList(args[++i].split(",")));
            else folder = args[i];
        }
        if (folder == null) { System.err.println("Usage: java -jar standin-server.jar [--plugins WorldGuard,PlaceholderAPI] FOLDER"); System.exit(2); }
        StandinServer server = new StandinServer(new File(folder), installed, new Output(System.out));
        Console console = new Console(server);
        server.loadPlugins();
        server.enablePlugins();
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = input.readLine()) != null; ) lines.put(line);
            } catch (IOException | InterruptedException ignored) {}
            lines.add("stop");
        }, "console");
        reader.setDaemon(true);
        reader.start();
        long waiting = 0;
        long next = System.nanoTime();
        while (true) {
            server.tick();
            if (waiting > 0) waiting--;
            while (waiting == 0 && !lines.isEmpty()) {
                String line = lines.poll();
                if (line.trim().equals("stop")) { server.disablePlugins(); server.output().line("server", "Stopped"); System.exit(0); }
                waiting = console.execute(line);
            }
            next += TimeUnit.MILLISECONDS.toNanos(50);
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
        }
    }

    /** Runs one console line and returns how many ticks to wait before the next ("wait N"); stop is the caller's. */
    public long execute(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty() || words[0].startsWith("#")) return 0;
        try {
            return run(line, words);
        } catch (RuntimeException failure) {
            server.output().line("console", "Could not run '" + line.trim() + "': " + failure);
            return 0;
        }
    }

    private long run(String line, String[] w) {
        switch (w[0]) {
            case "wait" -> { return Long.parseLong(w[1]); }
            case "join" -> server.join(w[1], w.length >= 5 ? at(w, 2) : new Location(server.world(), 0.5, 64, 0.5));
            case "quit" -> server.quit(online(w[1]));
            case "op" -> server.player(w[1]).op = true;
            case "perm" -> server.player(w[1]).granted.add(w[2]);
            case "as" -> command(online(w[1]), Arrays.copyOfRange(w, 2, w.length));
            case "tab" -> tab(online(w[1]), line);
            case "move" -> online(w[1]).setLocation(at(w, 2));
            case "gamemode" -> online(w[1]).setGameMode(GameMode.valueOf(w[2].toUpperCase(Locale.ROOT)));
            case "place" -> place(online(w[1]), block(w, 2), w.length > 5 ? BlockFace.valueOf(w[5].toUpperCase(Locale.ROOT)) : null);
            case "setblock" -> server.world().setBlock(i(w[1]), i(w[2]), i(w[3]), Material.valueOf(w[4].toUpperCase(Locale.ROOT)), w.length > 5 ? BlockFace.valueOf(w[5].toUpperCase(Locale.ROOT)) : null);
            case "break" -> breakBlock(online(w[1]), block(w, 2));
            case "use" -> server.plugins().callEvent(new PlayerInteractEvent(online(w[1]), Action.RIGHT_CLICK_BLOCK, block(w, 2), EquipmentSlot.HAND));
            case "click" -> click(online(w[1]), w[2], Arrays.copyOfRange(w, 3, w.length));
            case "hello" -> hello(online(w[1]), w.length > 2 ? Integer.parseInt(w[2]) : 2);
            case "pack" -> pack(online(w[1]), PlayerResourcePackStatusEvent.Status.valueOf(w[2].toUpperCase(Locale.ROOT)));
            case "explode" -> explode(block(w, 1), Double.parseDouble(w[4]));
            case "piston" -> piston(block(w, 1), BlockFace.valueOf(w[4].toUpperCase(Locale.ROOT)));
            case "fall" -> { EntityChangeBlockEvent event = new EntityChangeBlockEvent(block(w, 1)); server.plugins().callEvent(event); if (!event.isCancelled()) event.getBlock().setType(Material.AIR); server.output().line("world", "entity change at " + event.getBlock() + (event.isCancelled() ? " cancelled" : " done")); }
            case "papi" -> server.output().line("papi", PlaceholderAPI.setPlaceholders(server.player(w[1]), w[2].contains("%") ? w[2] : "%" + w[2] + "%"));
            case "region" -> region(w);
            case "stop" -> server.disablePlugins();
            default -> command(console, w);
        }
        return 0;
    }

    private StandinPlayer online(String name) {
        StandinPlayer player = server.player(name);
        if (!player.isOnline()) throw new IllegalArgumentException(name + " is not online");
        return player;
    }
    private static int i(String value) { return Integer.parseInt(value); }
    private Location at(String[] w, int from) { return new Location(server.world(), Double.parseDouble(w[from]), Double.parseDouble(w[from + 1]), Double.parseDouble(w[from + 2])); }
    private Block block(String[] w, int from) { return server.world().getBlockAt(i(w[from]), i(w[from + 1]), i(w[from + 2])); }

    private PluginCommand pluginCommand(String name) {
        for (Plugin plugin : server.plugins().all()) if (plugin instanceof JavaPlugin java && java.isEnabled() && java.getCommand(name) != null) return java.getCommand(name);
        return null;
    }

    private void command(CommandSender sender, String[] words) {
        PluginCommand command = pluginCommand(words[0].toLowerCase(Locale.ROOT));
        if (command == null || command.getExecutor() == null) { sender.sendMessage("Unknown command. Type \"help\" for help."); return; }
        command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void tab(Player player, String line) {
        String[] words = line.replaceFirst("^\\s*tab\\s+\\S+\\s+", "").split(" ", -1);
        PluginCommand command = pluginCommand(words[0]);
        if (command == null || command.getTabCompleter() == null) { server.output().line(player.getName(), "tab (none)"); return; }
        List<String> result = command.getTabCompleter().onTabComplete(player, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        server.output().line(player.getName(), "tab " + (result == null ? "(players)" : String.join(" ", result)));
    }

    /** The item in the first slot becomes the block (a wall head when a face is given); only air takes it, and a cancelled place is undone. */
    private void place(StandinPlayer player, Block block, BlockFace face) {
        ItemStack hand = player.getInventory().getItem(0);
        if (hand == null) { server.output().line(player.getName(), "has nothing in hand"); return; }
        Material type = hand.getType() == Material.PLAYER_HEAD && face != null ? Material.PLAYER_WALL_HEAD : hand.getType();
        String at = block.getX() + " " + block.getY() + " " + block.getZ();
        if (block.getType() != Material.AIR) { server.output().line("world", "place at " + at + " refused: " + block.getType() + " is there"); return; }
        server.world().setBlock(block.getX(), block.getY(), block.getZ(), type, face);
        BlockPlaceEvent event = new BlockPlaceEvent(block, hand.clone(), player);
        server.plugins().callEvent(event);
        if (event.isCancelled()) { server.world().setBlock(block.getX(), block.getY(), block.getZ(), Material.AIR, null); server.output().line("world", "place at " + at + " cancelled"); return; }
        hand.setAmount(hand.getAmount() - 1);
        player.getInventory().setItem(0, hand);
        server.output().line("world", "placed " + block);
    }

    private void breakBlock(StandinPlayer player, Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        server.plugins().callEvent(event);
        if (event.isCancelled()) { server.output().line("world", "break of " + block + " cancelled"); return; }
        Material type = block.getType();
        if (event.isDropItems() && !type.isAir() && player.getGameMode() != GameMode.CREATIVE) server.world().dropItemNaturally(block.getLocation(), new ItemStack(type == Material.PLAYER_WALL_HEAD ? Material.PLAYER_HEAD : type));
        block.setType(Material.AIR);
        server.output().line("world", "broke " + block.getX() + " " + block.getY() + " " + block.getZ());
    }

    /** Clicks the first button of the last dialog whose key, or its action after radio/ID/, is KEY or starts with KEY/; inputs not given keep their initial value. */
    private void click(StandinPlayer player, String key, String[] inputs) {
        if (player.dialog() == null) throw new IllegalArgumentException(player.getName() + " has no dialog open");
        Key found = null;
        for (ActionButton button : ((MultiActionType) player.dialog().type()).actions()) {
            if (!(button.action() instanceof DialogAction.CustomClickAction custom)) continue;
            String action = custom.id().value().replaceFirst("^radio/[^/]+/", "");
            if (custom.id().asString().equals(key) || action.equals(key) || action.startsWith(key + "/")) { found = custom.id(); break; }
        }
        if (found == null) throw new IllegalArgumentException("no button with key " + key);
        Map<String, Float> values = new HashMap<>();
        for (DialogInput input : player.dialog().base().inputs()) if (input instanceof NumberRangeDialogInput range) values.put(range.key(), range.initial() == null ? range.start() : range.initial());
        for (String input : inputs) { String[] pair = input.split("=", 2); values.put(pair[0], Float.parseFloat(pair[1])); }
        DialogResponseView response = values::get;
        server.plugins().callEvent(new PlayerCustomClickEvent(found, player, response));
    }

    private void hello(StandinPlayer player, int protocol) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream output = new DataOutputStream(bytes)) { output.writeByte(1); output.writeInt(protocol); }
        catch (IOException impossible) { throw new IllegalStateException(impossible); }
        server.plugins().deliver(player, "veltanor:main", bytes.toByteArray());
    }

    private void pack(StandinPlayer player, PlayerResourcePackStatusEvent.Status status) {
        if (player.lastPack() == null) throw new IllegalArgumentException(player.getName() + " was sent no resource pack");
        server.plugins().callEvent(new PlayerResourcePackStatusEvent(player, player.lastPack(), status));
    }

    /** Every non-air block within the radius explodes unless the event takes it out of the list. */
    private void explode(Block center, double radius) {
        List<Block> blocks = new ArrayList<>();
        int r = (int) Math.ceil(radius);
        for (int x = -r; x <= r; x++) for (int y = -r; y <= r; y++) for (int z = -r; z <= r; z++) {
            Block block = center.getRelative(x, y, z);
            // Destroys every non-air block in a plain sphere, whereas in Minecraft an explosion
            // weighs each block's blast resistance, so blocks such as bedrock or obsidian survive.
            if (x * x + y * y + z * z <= radius * radius && !block.getType().isAir()) blocks.add(block);
        }
        EntityExplodeEvent event = new EntityExplodeEvent(center.getLocation(), blocks);
        server.plugins().callEvent(event);
        if (event.isCancelled()) { server.output().line("world", "explosion cancelled"); return; }
        event.blockList().forEach(block -> block.setType(Material.AIR));
        server.output().line("world", "explosion destroyed " + event.blockList().size() + " block(s)");
    }

    /** A piston at the block pushes up to 12 blocks in front of it one step towards FACE. */
    private void piston(Block piston, BlockFace face) {
        List<Block> moved = new ArrayList<>();
        // Stops collecting at 12 blocks and still pushes them when more follow, and it treats
        // every block as movable. In Minecraft, a piston facing more than 12 blocks, or an
        // immovable block such as obsidian, does not extend at all.
        for (Block next = piston.getRelative(face); !next.getType().isAir() && moved.size() < 12; next = next.getRelative(face)) moved.add(next);
        BlockPistonExtendEvent event = new BlockPistonExtendEvent(piston, moved);
        server.plugins().callEvent(event);
        if (event.isCancelled()) { server.output().line("world", "piston cancelled"); return; }
        for (int index = moved.size() - 1; index >= 0; index--) server.world().moveBlock(moved.get(index), face);
        server.output().line("world", "piston moved " + moved.size() + " block(s)");
    }

    /** region ID x1 y1 z1 x2 y2 z2 [member=NAME] [FLAG=allow|deny ...] */
    private void region(String[] w) {
        Set<UUID> members = new HashSet<>();
        Map<StateFlag, StateFlag.State> flags = new HashMap<>();
        for (int index = 8; index < w.length; index++) {
            String[] pair = w[index].split("=", 2);
            if (pair[0].equals("member")) { members.add(server.player(pair[1]).getUniqueId()); continue; }
            Flag<?> flag = WorldGuard.getInstance().getFlagRegistry().get(pair[0]);
            if (!(flag instanceof StateFlag state)) throw new IllegalArgumentException("unknown flag " + pair[0]);
            flags.put(state, StateFlag.State.valueOf(pair[1].toUpperCase(Locale.ROOT)));
        }
        WorldGuard.getInstance().getPlatform().getRegionContainer().addRegion(w[1], server.world().getName(), i(w[2]), i(w[3]), i(w[4]), i(w[5]), i(w[6]), i(w[7]), members, flags);
        server.output().line("worldguard", "region " + w[1] + " set");
    }
}
