/* Stand-in server for Paper (no registry serves it here); not the real Paper. */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The stand-in server: one world "world", offline-mode players, plug-ins loaded from plugins/*.jar the way Paper
 * loads them (main class from plugin.yml, a class loader of their own, data folder plugins/NAME/).
 */
public final class StandinServer implements Server {
    private final File folder;
    private final Output output;
    private final Scheduler scheduler;
    private final Plugins plugins;
    private final StandinWorld world;
    private final Map<String, StandinPlayer> players = new LinkedHashMap<>();
    private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();

    /** installed names the other plug-ins that count as installed and enabled, such as WorldGuard and PlaceholderAPI. */
    public StandinServer(File folder, Set<String> installed, Output output) throws IOException {
        this.folder = folder; this.output = output;
        this.scheduler = new Scheduler(output);
        this.plugins = new Plugins(output);
        this.world = new StandinWorld(this, "world");
        Bukkit.setServer(this);
        File bStats = new File(folder, "plugins/bStats/config.yml");
        if (!bStats.isFile()) { Files.createDirectories(bStats.getParentFile().toPath()); Files.writeString(bStats.toPath(), "enabled: false\n"); }
        world.load(new File(folder, "world.yml"));
        for (String name : installed) plugins.add(new Plugins.Installed(name, this, output.logger(name)));
    }

    public Output output() { return output; }
    public StandinWorld world() { return world; }
    public Plugins plugins() { return plugins; }
    public Map<NamespacedKey, Recipe> recipes() { return recipes; }
    public void tick() { scheduler.tick(); }

    /** Loads every jar in plugins/, each with a class loader of its own. */
    public void loadPlugins() throws Exception {
        // Jars load in whatever order listFiles gives, with no sorting by depend, softdepend or
        // loadbefore as Paper does.
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) return;
        for (File jar : jars) load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()));
    }

    /** Loads the plug-in whose plugin.yml the loader holds, and calls its onLoad. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream stream = loader.getResourceAsStream("plugin.yml")) {
            if (stream == null) throw new IOException("No plugin.yml found");
            description = new PluginDescriptionFile(stream);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMainClass(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()), loader, output.logger(description.getName()));
        plugins.add(plugin);
        plugin.onLoad();
        return plugin;
    }

    public void enablePlugins() {
        for (Plugin plugin : plugins.all()) if (plugin instanceof JavaPlugin java && !java.isEnabled()) { output.line("server", "Enabling " + plugin.getName() + " " + java.getPluginMeta().getVersion()); java.setEnabled(true); }
    }
    /** Disables every plug-in and keeps the world's blocks for the next start. */
    public void disablePlugins() {
        // Plug-ins are disabled here in load order, while Bukkit disables them in reverse.
        for (Plugin plugin : plugins.all()) plugins.disablePlugin(plugin);
        try { world.save(new File(folder, "world.yml")); } catch (IOException exception) { output.line("server", "SEVERE cannot save the world: " + exception); }
    }

    /** Permissions: what was granted, and each plugin.yml default (true, op, not op, false); a granted parent grants its children. */
    boolean permitted(Collection<String> granted, String node) {
        if (granted.contains(node)) return true;
        for (Plugin plugin : plugins.all()) {
            if (plugin.getDescription() == null) continue;
            for (Map.Entry<String, Map<String, Object>> entry : plugin.getDescription().getPermissions().entrySet()) {
                Map<String, Object> permission = entry.getValue() == null ? Map.of() : entry.getValue();
                if (entry.getKey().equals(node) && "true".equals(String.valueOf(permission.get("default")).toLowerCase(Locale.ROOT))) return true;
                if (granted.contains(entry.getKey()) && permission.get("children") instanceof Map<?, ?> children && Boolean.TRUE.equals(children.get(node))) return true;
            }
        }
        return false;
    }

    public StandinPlayer player(String name) { return players.computeIfAbsent(name, key -> new StandinPlayer(this, key)); }

    /**
     * Only PlayerJoinEvent is fired here; the login events Paper fires before it are not.
     */
    public StandinPlayer join(String name, Location at) {
        StandinPlayer player = player(name);
        player.setLocation(at);
        if (!player.online) { player.online = true; output.line("server", name + " joined"); plugins.callEvent(new PlayerJoinEvent(player)); }
        return player;
    }

    public void quit(StandinPlayer player) {
        if (!player.online) return;
        plugins.callEvent(new PlayerQuitEvent(player));
        player.online = false;
        output.line("server", player.getName() + " left");
    }

    public String getName() { return "Stand-in"; }
    public String getVersion() { return "stand-in (MC: 1.21.8)"; }
    public boolean getOnlineMode() { return false; }
    public PluginManager getPluginManager() { return plugins; }
    public ItemFactory getItemFactory() { return Things.ITEMS; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public Messenger getMessenger() { return plugins; }
    public Collection<? extends Player> getOnlinePlayers() { return players.values().stream().filter(player -> player.online).toList(); }
    public Player getPlayer(UUID id) { return players.values().stream().filter(player -> player.online && player.getUniqueId().equals(id)).findFirst().orElse(null); }
    public Player getPlayerExact(String name) { return players.values().stream().filter(player -> player.online && player.getName().equalsIgnoreCase(name)).findFirst().orElse(null); }
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandinPlayer known = players.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
        if (known != null) return known;
        return new OfflinePlayer() { public String getName() { return null; } public UUID getUniqueId() { return id; } public boolean isOnline() { return false; } public Player getPlayer() { return null; } };
    }
    public World getWorld(UUID id) { return world.getUID().equals(id) ? world : null; }
    public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    public List<World> getWorlds() { return List.of(world); }
    public boolean addRecipe(Recipe recipe) {
        // Only shaped recipes are accepted; any other Recipe throws ClassCastException here, while
        // Bukkit takes other kinds too.
        ShapedRecipe shaped = (ShapedRecipe) recipe;
        if (recipes.containsKey(shaped.getKey())) return false;
        recipes.put(shaped.getKey(), recipe);
        output.line("server", "recipe added " + shaped.getKey() + " shape " + String.join("|", shaped.getShape()) + " ingredients " + shaped.getChoiceMap() + " result " + shaped.getResult());
        return true;
    }
    public boolean removeRecipe(NamespacedKey key) {
        if (recipes.remove(key) == null) return false;
        output.line("server", "recipe removed " + key);
        return true;
    }
    public PlayerProfile createPlayerProfile(UUID id, String name) {
        if (id == null && (name == null || name.isBlank())) throw new IllegalArgumentException("A profile needs an id or a name");
        return new Things.Profile(id, name);
    }
}
