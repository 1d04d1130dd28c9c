/*
 * Keeps one floating text display above each radio, tagged in its persistent data with the radio's
 * id. update() is the main path: it removes the hologram when it is disabled, otherwise finds or
 * spawns the display through resolve(), deduplicate() and spawn(), reapplies the tier's settings,
 * and sends placeholder-filled text only when it differs from the cached copy in lastText.
 * remove() and cleanupOrphans() delete displays that either carry a radio id tag or look like
 * untagged, non-persistent holograms near the expected spot. Whenever a display is replaced,
 * lastText must be cleared, or the new display would stay blank.
 */
package com.veltanor.pro.radio;

import com.veltanor.pro.VeltaNorPlugin;
import com.veltanor.pro.model.RadioInstance;
import com.veltanor.pro.model.RadioTier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;

public final class HologramService {
    private final VeltaNorPlugin plugin;
    private final NamespacedKey radioHologramKey;
    /**
     * Last text sent per radio id. A matching entry skips display.text(), so every path that
     * removes or replaces a display drops the entry.
     */
    private final Map<UUID, Component> lastText = new ConcurrentHashMap<>();

    public HologramService(VeltaNorPlugin plugin) {
        this.plugin = plugin;
        this.radioHologramKey = new NamespacedKey(plugin, "radio_hologram");
    }

    public void update(RadioInstance radio, RadioTier tier, Map<String, String> placeholders) {
        // Without a world there is no place to show the hologram, so this case goes through
        // remove() just like a disabled hologram does.
        if (!tier.hologram().enabled() || radio.world() == null) {
            remove(radio);
            return;
        }

        Location expected = hologramLocation(radio, tier);
        // Block coordinates shifted right by 4 give chunk coordinates, for example x 37 gives
        // chunk 2 and x -1 gives chunk -1. Nothing is spawned or changed in an unloaded chunk.
        if (expected == null || !expected.getWorld().isChunkLoaded(
                expected.getBlockX() >> 4, expected.getBlockZ() >> 4)) return;

        // The tracked entity is preferred if it is still valid; otherwise the first nearby match
        // is adopted and the extra matches are removed.
        TextDisplay display = deduplicate(radio, expected, resolve(radio));
        if (display == null) display = spawn(radio, tier);
        if (display == null) return;
        applyDisplaySettings(display, radio, tier);

        // With shuffle on, any line containing {next_track} is dropped whole. Placeholders are
        // replaced as plain text before parsing, so the key "tier" replaces every "{tier}".
        String joined = tier.hologram().lines().stream()
                .filter(line -> !radio.shuffle() || !line.contains("{next_track}"))
                .collect(Collectors.joining("<newline>"));
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            joined = joined.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        Component text = plugin.messages().parse(joined);
        // put returns the previously sent text, and an equal component skips resending it.
        Component previous = lastText.put(radio.id(), text);
        if (!text.equals(previous)) display.text(text);
    }

    private TextDisplay resolve(RadioInstance radio) {
        if (radio.hologramEntityId() == null || radio.world() == null) return null;
        Entity entity = radio.world().getEntity(radio.hologramEntityId());
        return entity instanceof TextDisplay display && entity.isValid() ? display : null;
    }

    private TextDisplay spawn(RadioInstance radio, RadioTier tier) {
        Location location = hologramLocation(radio, tier);
        if (location == null) return null;
        // Settings are applied in the spawn callback, so the display is configured before it
        // enters the world. Because it is non-persistent it is not saved with the chunk, and
        // update() spawns a new one later.
        TextDisplay display = radio.world().spawn(location, TextDisplay.class, created -> {
            created.setPersistent(false);
            created.setInvulnerable(true);
            created.setBillboard(Display.Billboard.CENTER);
            // View range is viewDistance divided by 64, so a distance of 32 gives 0.5.
            created.setViewRange((float) (tier.hologram().viewDistance() / 64.0));
            created.setShadowed(tier.hologram().shadow());
            created.setSeeThrough(tier.hologram().seeThrough());
            created.setDefaultBackground(false);
            created.setBackgroundColor(parseColor(tier.hologram().backgroundColor()));
            created.getPersistentDataContainer().set(
                    radioHologramKey,
                    PersistentDataType.STRING,
                    radio.id().toString());
        });
        radio.hologramEntityId(display.getUniqueId());
        // A new display starts blank, so the cached text is dropped and update() sends it.
        lastText.remove(radio.id());
        return display;
    }

    private void applyDisplaySettings(TextDisplay display, RadioInstance radio, RadioTier tier) {
        Location expected = hologramLocation(radio, tier);
        // The display is teleported only when it is more than 0.01 blocks away (0.0001 squared),
        // so tiny float drift does not cause a teleport on every update.
        if (expected != null && display.getLocation().distanceSquared(expected) > 0.0001) {
            display.teleport(expected);
        }
        display.setViewRange((float) (tier.hologram().viewDistance() / 64.0));
        display.setShadowed(tier.hologram().shadow());
        display.setSeeThrough(tier.hologram().seeThrough());
        display.setBackgroundColor(parseColor(tier.hologram().backgroundColor()));
        display.setLineWidth(tier.hologram().lineWidth());
        // (byte) -1 is the all-ones byte, which is 255 when read unsigned.
        display.setTextOpacity((byte) -1);

        Transformation transformation = display.getTransformation();
        // The tier's scale value is set on all three axes of the scale vector.
        transformation.getScale().set(tier.hologram().scale());
        display.setTransformation(transformation);
        // The owner tag is rewritten on every update, so a display adopted without a tag becomes
        // owned.
        display.getPersistentDataContainer().set(
                radioHologramKey,
                PersistentDataType.STRING,
                radio.id().toString());
    }

    private Location hologramLocation(RadioInstance radio, RadioTier tier) {
        Location base = radio.soundLocation();
        // Raises the radio's sound location by the tier's hologram height, or returns null when
        // the radio has no sound location.
        return base == null ? null : base.add(0.0, tier.hologram().height(), 0.0);
    }

    private TextDisplay deduplicate(
            RadioInstance radio,
            Location expected,
            TextDisplay preferred) {
        List<TextDisplay> matches = new ArrayList<>();
        // Searches a 0.2-block box. Owned displays match anywhere in it, but untagged
        // non-persistent displays match only within 0.1 blocks (0.01 squared).
        for (Entity nearby : expected.getWorld().getNearbyEntities(expected, 0.2, 0.2, 0.2)) {
            if (!(nearby instanceof TextDisplay display) || !display.isValid()) continue;
            String ownerId = display.getPersistentDataContainer()
                    .get(radioHologramKey, PersistentDataType.STRING);
            boolean owned = radio.id().toString().equals(ownerId);
            boolean legacyCandidate = ownerId == null
                    && !display.isPersistent()
                    && display.getLocation().distanceSquared(expected) <= 0.01;
            if (owned || legacyCandidate) matches.add(display);
        }

        // The preferred display is kept even when it is not among the matches, in which case every
        // match is removed.
        TextDisplay keep = preferred != null
                ? preferred
                : matches.stream().findFirst().orElse(null);
        for (TextDisplay display : matches) {
            if (display.equals(keep)) continue;
            display.remove();
            // A removed duplicate may have been showing the cached text, so the cache is cleared
            // and update() sends the text again.
            lastText.remove(radio.id());
        }
        if (keep != null) {
            keep.getPersistentDataContainer().set(
                    radioHologramKey,
                    PersistentDataType.STRING,
                    radio.id().toString());
            radio.hologramEntityId(keep.getUniqueId());
        }
        return keep;
    }

    private Color parseColor(String raw) {
        try {
            // Null uses the built-in eight-digit value. A leading # is stripped and the hex parsed
            // unsigned, so eight digits fit, and the int cast keeps the low 32 bits. Six or fewer
            // digits get 0x90 as the alpha byte, so "#FF0000" becomes 0x90FF0000. Invalid hex
            // returns the built-in value.
            String clean = raw == null ? "900B0C18" : raw.replace("#", "");
            long value = Long.parseUnsignedLong(clean, 16);
            if (clean.length() <= 6) value |= 0x90000000L;
            return Color.fromARGB((int) value);
        } catch (NumberFormatException ignored) {
            return Color.fromARGB(0x900B0C18);
        }
    }

    /**
     * Removes the tracked entity first. Then, if the tier is known and the chunk is loaded, it
     * sweeps a 0.25-block box for other owned or untagged close displays. The id and the cache are
     * reset even when nothing was found.
     */
    public void remove(RadioInstance radio) {
        TextDisplay display = resolve(radio);
        if (display != null) display.remove();

        RadioTier tier = plugin.configs().tier(radio.tierId()).orElse(null);
        Location expected = tier == null ? null : hologramLocation(radio, tier);
        if (expected != null && expected.getWorld().isChunkLoaded(
                expected.getBlockX() >> 4, expected.getBlockZ() >> 4)) {
            for (Entity nearby : expected.getWorld().getNearbyEntities(expected, 0.25, 0.25, 0.25)) {
                if (!(nearby instanceof TextDisplay candidate)) continue;
                String ownerId = candidate.getPersistentDataContainer()
                        .get(radioHologramKey, PersistentDataType.STRING);
                boolean owned = radio.id().toString().equals(ownerId);
                boolean legacyCandidate = ownerId == null
                        && !candidate.isPersistent()
                        && candidate.getLocation().distanceSquared(expected) <= 0.01;
                if (owned || legacyCandidate) candidate.remove();
            }
        }
        radio.hologramEntityId(null);
        lastText.remove(radio.id());
    }

    /**
     * Scans every display in every loaded world. Tagged displays whose id is not among the active
     * radios are removed. Untagged ones are removed only if they are non-persistent, invulnerable
     * and center-billboarded, as spawn() builds them, and their plain text contains some tier's
     * plain display name. Returns how many were removed.
     */
    public int cleanupOrphans(Collection<RadioInstance> activeRadios) {
        Set<String> activeIds = new HashSet<>();
        activeRadios.forEach(radio -> activeIds.add(radio.id().toString()));
        Set<String> radioNames = new HashSet<>();
        plugin.configs().tiers().forEach(tier -> {
            String plain = PlainTextComponentSerializer
                    .plainText().serialize(plugin.messages().parse(tier.displayName()));
            // Blank names are skipped, since a blank name could match text that has nothing to do
            // with a radio.
            if (!plain.isBlank()) radioNames.add(plain);
        });

        int removed = 0;
        for (World world : Bukkit.getWorlds()) {
            for (TextDisplay display : world.getEntitiesByClass(TextDisplay.class)) {
                String ownerId = display.getPersistentDataContainer()
                        .get(radioHologramKey, PersistentDataType.STRING);
                boolean ownedOrphan = ownerId != null && !activeIds.contains(ownerId);
                String text = PlainTextComponentSerializer
                        .plainText().serialize(display.text());
                boolean legacyRadioSign = ownerId == null
                        && !display.isPersistent()
                        && display.isInvulnerable()
                        && display.getBillboard() == Display.Billboard.CENTER
                        && radioNames.stream().anyMatch(text::contains);
                if (ownedOrphan || legacyRadioSign) {
                    display.remove();
                    removed++;
                }
            }
        }
        return removed;
    }

    public void removeAll(Iterable<RadioInstance> radios) {
        radios.forEach(this::remove);
    }
}
