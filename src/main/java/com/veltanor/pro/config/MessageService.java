package com.veltanor.pro.config;

import com.veltanor.pro.VeltaNorPlugin;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

/** Reads MiniMessage texts from messages.yml and fills in their {name} placeholders. */
public final class MessageService {
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}]+)}");
    private final VeltaNorPlugin plugin;
    private final File file;
    private final Set<String> reportedMissing = ConcurrentHashMap.newKeySet();
    /** Replaced wholesale by reload, so messages sent from other threads see one file or the other. */
    private volatile YamlConfiguration messages = new YamlConfiguration();

    public MessageService(VeltaNorPlugin plugin, File messagesFile) { this.plugin = plugin; this.file = messagesFile; }

    public void reload() { messages = YamlConfiguration.loadConfiguration(file); reportedMissing.clear(); }

    public Component parse(String text) { return MINI_MESSAGE.deserialize(text == null ? "" : text); }

    public Component component(String key) { return component(key, Map.of()); }

    /**
     * Placeholders are replaced in the raw text in one pass, and their values are tag-escaped
     * first, so a track title or player name shows literally and cannot add formatting or click
     * events. A {name} without a value stays as written. A missing key is logged once and shows
     * the key itself.
     */
    public Component component(String key, Map<String, String> placeholders) {
        String raw = messages.getString(key);
        if (raw == null) {
            if (reportedMissing.add(key)) plugin.getLogger().warning("messages.yml has no message '" + key + "'");
            return Component.text(key);
        }
        String text = PLACEHOLDER.matcher(raw).replaceAll(match -> {
            String value = placeholders.get(match.group(1));
            return Matcher.quoteReplacement(value == null ? match.group() : MINI_MESSAGE.escapeTags(value));
        });
        return parse(text);
    }

    public Component prefixed(String key, Map<String, String> placeholders) {
        return component("prefix").append(component(key, placeholders));
    }

    public void send(CommandSender sender, String key) { send(sender, key, Map.of()); }

    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        sender.sendMessage(prefixed(key, placeholders));
    }
}
