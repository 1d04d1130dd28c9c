/* Stand-in server for Paper (no registry serves it here); not the real Paper. */
package standin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.plugin.messaging.PluginMessageListenerRegistration;

/** Plug-ins, their event handlers (in priority order, honouring ignoreCancelled) and their message channels. */
public final class Plugins implements PluginManager, Messenger {
    private record Handler(Listener listener, Method method, EventHandler settings, Plugin plugin) {}
    private final Output output;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, List<PluginMessageListenerRegistration>> incoming = new HashMap<>();
    private final Set<String> outgoing = new HashSet<>();

    Plugins(Output output) { this.output = output; }

    void add(Plugin plugin) { plugins.put(plugin.getName(), plugin); }
    List<Plugin> all() { return new ArrayList<>(plugins.values()); }

    /**
     * Only public methods are found here, and a listener can be registered for a plug-in that is
     * not enabled, whereas Bukkit also looks at the class's own non-public methods and throws for
     * a plug-in that is not enabled.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            // An @EventHandler method with the wrong parameters is skipped silently here, where
            // Bukkit logs an error.
            if (settings == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            handlers.add(new Handler(listener, method, settings, plugin));
        }
        handlers.sort(Comparator.comparing(handler -> handler.settings().priority()));
    }

    public void callEvent(Event event) {
        for (Handler handler : new ArrayList<>(handlers)) {
            if (!handler.method().getParameterTypes()[0].isInstance(event) || !handler.plugin().isEnabled()) continue;
            if (handler.settings().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) continue;
            try { handler.method().invoke(handler.listener(), event); }
            catch (InvocationTargetException failure) { output.line("server", "SEVERE " + event.getEventName() + " failed in " + handler.plugin().getName() + ": " + failure.getCause()); }
            catch (IllegalAccessException failure) { throw new IllegalStateException(failure); }
        }
    }

    public Plugin getPlugin(String name) { return plugins.get(name); }
    public boolean isPluginEnabled(String name) { Plugin plugin = plugins.get(name); return plugin != null && plugin.isEnabled(); }
    /**
     * The plug-in's scheduled tasks and outgoing channels are kept here, while Bukkit cancels and
     * drops them on disable.
     */
    public void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin java && java.isEnabled()) { java.setEnabled(false); output.line("server", "Disabled " + plugin.getName()); }
        handlers.removeIf(handler -> handler.plugin() == plugin);
        incoming.values().forEach(list -> list.removeIf(registration -> registration.getPlugin() == plugin));
    }

    /**
     * A bad channel name or a duplicate registration is not refused here, where Bukkit's messenger
     * throws for both.
     */
    public PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        PluginMessageListenerRegistration registration = new PluginMessageListenerRegistration(plugin, channel, listener);
        incoming.computeIfAbsent(channel, ignored -> new ArrayList<>()).add(registration);
        return registration;
    }
    public void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) { List<PluginMessageListenerRegistration> list = incoming.get(channel); if (list != null) list.removeIf(registration -> registration.getPlugin() == plugin && registration.getListener() == listener); }
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) { outgoing.add(plugin.getName() + "|" + channel); }
    public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) { outgoing.remove(plugin.getName() + "|" + channel); }
    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) { return outgoing.contains(plugin.getName() + "|" + channel); }

    /** Host side: a client sends bytes on a channel. */
    void deliver(Player player, String channel, byte[] message) {
        for (PluginMessageListenerRegistration registration : new ArrayList<>(incoming.getOrDefault(channel, List.of()))) registration.getListener().onPluginMessageReceived(channel, player, message);
    }

    /** Another plug-in that counts as installed and enabled (WorldGuard, PlaceholderAPI). */
    record Installed(String name, Server server, Logger logger) implements Plugin {
        public String getName() { return name; }
        public File getDataFolder() { return new File("plugins", name); }
        public PluginDescriptionFile getDescription() { return null; }
        public PluginMeta getPluginMeta() { return null; }
        public Logger getLogger() { return logger; }
        public Server getServer() { return server; }
        public boolean isEnabled() { return true; }
    }
}
