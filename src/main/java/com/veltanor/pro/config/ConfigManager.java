/*
 * Sets up the plugin data folder, copies bundled default files into it, and loads the two
 * permitted radio tier files into an ordered map of tiers. The default-radio and admin-radio files
 * are first restored from the bundled resources if their id was changed. initialize creates the
 * folder layout and then calls reload. reload restores the files, reloads the plugin config and
 * messages, then clears and rebuilds the tier map. The lookup methods return read-only views of
 * that same map, so they show whatever the latest reload loaded.
 */
package com.veltanor.pro.config;

import com.veltanor.pro.VeltaNorPlugin;
import com.veltanor.pro.free.FreeEdition;
import com.veltanor.pro.model.ControlAccess;
import com.veltanor.pro.model.Falloff;
import com.veltanor.pro.model.RadioTier;
import com.veltanor.pro.model.VanillaJoinBehavior;
import com.veltanor.pro.util.Ids;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class ConfigManager {
    private final VeltaNorPlugin plugin;
    /**
     * Insertion order follows the loop in loadTiers, so tiers() and tierIds() list default-radio
     * before admin-radio.
     */
    private final Map<String, RadioTier> tiers = new LinkedHashMap<>();
    /**
     * Stays null until the first reload, which builds it once; later reloads reuse the same
     * instance and only call its reload.
     */
    private MessageService messages;
    public ConfigManager(VeltaNorPlugin plugin) { this.plugin = plugin; }
    public void initialize() {
        // Existing folders are left alone, and nested children such as cache/converted get every
        // missing level created.
        FilesHelper.createDirectories(plugin.getDataFolder().toPath(), "radios", "tracks", "data", "resourcepack", "cache/converted");
        // Bundled defaults are copied before reload so it finds config.yml, messages.yml and both
        // tier files already on disk.
        copyDefault("config.yml"); copyDefault("messages.yml"); ensureRequiredTiers(); reload();
    }
    /**
     * messages.yml is copied again so a file deleted while running is recreated, and
     * ensureRequiredTiers runs before loadTiers so the tier files exist with the expected ids
     * before they are read.
     */
    public void reload() { copyDefault("messages.yml"); ensureRequiredTiers(); plugin.reloadConfig(); messages = messages == null ? new MessageService(plugin, new File(plugin.getDataFolder(), "messages.yml")) : messages; messages.reload(); loadTiers(); }
    /**
     * Only the two fixed file names are read, and a missing file is skipped without logging. A
     * file whose id fails Ids.valid, does not match the id paired with its file name, or repeats a
     * loaded id is logged as SEVERE and left out, and the other file is still loaded. Every other
     * .yml file is only counted: with default-radio.yml, admin-radio.yml and extra.yml present,
     * two tiers load and the warning reports 1 ignored file. listFiles returns null when the
     * folder is missing, and then no warning is logged.
     */
    private void loadTiers() { tiers.clear(); File directory = new File(plugin.getDataFolder(), "radios"); Map<String,String> allowedFiles = new LinkedHashMap<>(); allowedFiles.put("default-radio.yml", FreeEdition.DEFAULT_TIER_ID); allowedFiles.put("admin-radio.yml", FreeEdition.ADMIN_TIER_ID); for (Map.Entry<String,String> allowed : allowedFiles.entrySet()) { File file = new File(directory, allowed.getKey()); if (!file.isFile()) continue; try { RadioTier tier = readTier(file); if (!Ids.valid(tier.id())) throw new IllegalArgumentException("invalid id '" + tier.id() + "'"); if (!allowed.getValue().equals(tier.id())) throw new IllegalArgumentException("Free edition requires tier id '" + allowed.getValue() + "' in " + allowed.getKey()); if (tiers.putIfAbsent(tier.id(), tier) != null) throw new IllegalArgumentException("duplicate tier id '" + tier.id() + "'"); } catch (Exception exception) { plugin.getLogger().log(Level.SEVERE, "Could not load radio tier " + file.getName(), exception); } } File[] ignored = directory.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml") && !allowedFiles.containsKey(name.toLowerCase(Locale.ROOT))); if (ignored != null && ignored.length > 0) plugin.getLogger().warning("Proximity Radio Free ignored " + ignored.length + " custom radio tier file(s). Free loads only default-radio.yml and admin-radio.yml."); plugin.getLogger().info("Loaded " + tiers.size() + " radio tier(s)."); }
    /**
     * The id falls back to the file name without .yml. A missing hologram section throws here, and
     * loadTiers catches and logs it. Volumes are clamped to 0..100, so a default-volume of 150
     * becomes 100. Distances and radii have a floor, hologram scale is kept within 0.25..2.0 and
     * line width within 40..1000, and the tick intervals have minimums of 5 or 2. The nine
     * crafting slots are read from ingredients.1 to ingredients.9, and any missing slot becomes an
     * empty string.
     */
    private RadioTier readTier(File file) { YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file); String id = yaml.getString("id", file.getName().replaceFirst("\\.yml$", "")); ConfigurationSection hologram = requiredSection(yaml, "hologram"); List<String> slots = new ArrayList<>(9); for (int slot=1; slot<=9; slot++) slots.add(yaml.getString("crafting.ingredients." + slot, "")); return new RadioTier(id, yaml.getString("display-name", id), file.toPath(), yaml.getString("head.texture-type", "BASE64"), yaml.getString("head.texture", ""), yaml.getBoolean("access.admin-radio", false), yaml.getString("access.place-permission", "veltanor.use"), yaml.getString("access.control-permission", "veltanor.use"), yaml.getBoolean("access.break-owner-only", true), ControlAccess.parse(yaml.getString("access.control", "TRUSTED_PLAYERS")), yaml.getBoolean("playback.enabled-on-place", false), yaml.getBoolean("playback.disable-on-server-restart", true), yaml.getBoolean("playback.allow-loop", true), yaml.getBoolean("playback.allow-shuffle", true), yaml.getBoolean("playback.allow-skip", true), yaml.getBoolean("playback.allow-previous", true), yaml.getBoolean("playback.allow-pause", true), yaml.getBoolean("playback.allow-seek-with-client-mod", true), yaml.getBoolean("playback.pause-when-empty", false), Math.max(1.0, yaml.getDouble("playback.empty-check-radius", 32.0)), List.copyOf(yaml.getStringList("playback.allowed-tracks")), VanillaJoinBehavior.parse(yaml.getString("playback.vanilla-join-behavior", "WAIT_FOR_SYNC")), yaml.getBoolean("sound.proximity", true), yaml.getBoolean("sound.directional-audio", true), Math.max(1.0, yaml.getDouble("sound.max-distance", 32.0)), Falloff.parse(yaml.getString("sound.falloff", "LINEAR")), clamp(yaml.getInt("sound.default-volume", 60), 0, 100), clamp(yaml.getInt("sound.minimum-volume", 0), 0, 100), clamp(yaml.getInt("sound.maximum-volume", 100), 0, 100), yaml.getBoolean("sound.allow-global-volume-change", true), yaml.getBoolean("sound.allow-private-volume-change", true), clamp(yaml.getInt("sound.default-private-volume", 40), 0, 100), clamp(yaml.getInt("sound.minimum-private-volume", 0), 0, 100), clamp(yaml.getInt("sound.maximum-private-volume", 100), 0, 100), yaml.getBoolean("sound.allow-distance-change", true), Math.max(1.0, yaml.getDouble("sound.minimum-distance", 4.0)), new RadioTier.HologramSettings(hologram.getBoolean("enabled", true), hologram.getDouble("height", 1.05), Math.max(1.0, hologram.getDouble("view-distance", 40.0)), Math.max(5, hologram.getInt("update-interval-ticks", 20)), hologram.getString("background-color", "#900B0C18"), hologram.getBoolean("shadow", true), hologram.getBoolean("see-through", false), (float) Math.max(0.25, Math.min(2.0, hologram.getDouble("scale", 0.75))), Math.max(40, Math.min(1000, hologram.getInt("line-width", 320))), List.copyOf(hologram.getStringList("lines"))), new RadioTier.CraftingSettings(yaml.getBoolean("crafting.enabled", false), List.copyOf(slots)), yaml.getBoolean("action-bar.enabled", true), new RadioTier.GriefPreventionSettings(yaml.getBoolean("grief-prevention.protect-from-pistons", true), yaml.getBoolean("grief-prevention.protect-from-explosions", true), yaml.getBoolean("grief-prevention.protect-from-entity-block-changes", true)), new RadioTier.ParticleSettings(yaml.getBoolean("particles.enabled", true), Math.max(2, yaml.getInt("particles.interval-ticks", 10)), Math.max(1.0, yaml.getDouble("particles.view-distance", 32.0)), yaml.getBoolean("particles.ambient-area.enabled", false), Math.max(2, yaml.getInt("particles.ambient-area.interval-ticks", 40)), Math.max(0.5, yaml.getDouble("particles.ambient-area.radius", 6.0)), Math.max(1, Math.min(20, yaml.getInt("particles.ambient-area.particles-per-burst", 3))))); }
    /**
     * Always returns an empty Optional and writes no file, whatever id is given.
     */
    public Optional<Path> createTier(String id) throws IOException { return Optional.empty(); }
    private void ensureRequiredTiers() { ensureRequiredTier("radios/default-radio.yml", FreeEdition.DEFAULT_TIER_ID); ensureRequiredTier("radios/admin-radio.yml", FreeEdition.ADMIN_TIER_ID); }
    /**
     * The file is copied first if it is absent. A missing id also fails the equality check,
     * because getString returns null. If the id is changed to my-radio, for example, the whole
     * file is overwritten with the bundled copy, which discards any other edits. A failed restore
     * is thrown as IllegalStateException, which stops initialize or reload.
     */
    private void ensureRequiredTier(String resource, String expectedId) { copyDefault(resource); Path target = plugin.getDataFolder().toPath().resolve(resource); YamlConfiguration yaml = YamlConfiguration.loadConfiguration(target.toFile()); if (expectedId.equals(yaml.getString("id"))) return; plugin.getLogger().warning("Restoring " + resource + " because its tier id was changed. Proximity Radio Free supports only default-radio and admin-radio."); try (InputStream input = plugin.getResource(resource)) { if (input == null) throw new IOException("Embedded resource not found: " + resource); Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING); } catch (IOException exception) { throw new IllegalStateException("Could not restore " + resource, exception); } }
    /**
     * An existing file is never touched, so user edits survive. Parent folders such as radios/ are
     * created first, and a resource missing from the plugin jar becomes an IllegalStateException.
     */
    private void copyDefault(String resource) { Path target = plugin.getDataFolder().toPath().resolve(resource); if (Files.exists(target)) return; try { Files.createDirectories(target.getParent()); try (InputStream input = plugin.getResource(resource)) { if (input == null) throw new IOException("Embedded resource not found: " + resource); Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING); } } catch (IOException exception) { throw new IllegalStateException("Could not create " + resource, exception); } }
    /**
     * Turns a missing section into an exception so that readTier cannot continue with a null
     * hologram section.
     */
    private static ConfigurationSection requiredSection(YamlConfiguration yaml, String path) { ConfigurationSection section = yaml.getConfigurationSection(path); if (section == null) throw new IllegalArgumentException("Missing section '" + path + "'"); return section; }
    /**
     * clamp(150, 0, 100) gives 100 and clamp(-5, 0, 100) gives 0.
     */
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    public MessageService messages() { return messages; }
    public Collection<RadioTier> tiers() { return Collections.unmodifiableCollection(tiers.values()); }
    public Optional<RadioTier> tier(String id) { return Optional.ofNullable(tiers.get(id)); }
    /**
     * Like tiers(), this is a read-only view backed by the live map, not a copy.
     */
    public Set<String> tierIds() { return Collections.unmodifiableSet(tiers.keySet()); }
    /**
     * Creates the root before its children, and turns any IOException into IllegalStateException.
     */
    private static final class FilesHelper { private static void createDirectories(Path root, String... children) { try { Files.createDirectories(root); for (String child : children) Files.createDirectories(root.resolve(child)); } catch (IOException exception) { throw new IllegalStateException("Could not create plugin directories", exception); } } }
}
