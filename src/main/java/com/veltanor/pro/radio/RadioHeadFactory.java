/*
 * Builds the player-head item for a radio tier and reads the tier back from such an item. create()
 * sets the name, lore and a tier id tag, then applies a skin whose URL comes from textureUrl().
 * tier() reads that same tag. The block key is only created and handed out here.
 */
package com.veltanor.pro.radio;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veltanor.pro.VeltaNorPlugin;
import com.veltanor.pro.model.RadioTier;

import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.profile.PlayerProfile;

public final class RadioHeadFactory {
    /**
     * Built-in Base64 texture used when a tier gives none; textureUrl() always decodes it,
     * whatever the tier's texture type.
     */
    public static final String DEFAULT_TEXTURE = "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvOTcxYzQxMjQ5M2FiN2Q4NDlkMzI4ODFiZDM3ODNjNTM0Njc1MmE5ZGE3Y2YyYzhlOWZkZDczNjljZGQzODQ0OSJ9fX0=";

    private final VeltaNorPlugin plugin;
    private final NamespacedKey itemTierKey;
    private final NamespacedKey blockRadioKey;

    public RadioHeadFactory(VeltaNorPlugin plugin) {
        this.plugin = plugin;
        this.itemTierKey = new NamespacedKey(plugin, "radio_tier");
        this.blockRadioKey = new NamespacedKey(plugin, "radio_id");
    }

    public ItemStack create(RadioTier tier) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        meta.displayName(plugin.messages().parse(tier.displayName()));
        meta.lore(List.of(
                Component.text("Proximity Radio Free", NamedTextColor.DARK_GRAY),
                Component.text("Tier: " + tier.id(), NamedTextColor.GRAY)
        ));
        // The tag is set before the skin is tried, so if the texture fails the item still comes
        // back with its name, lore and tag, just without a skin.
        meta.getPersistentDataContainer().set(itemTierKey, PersistentDataType.STRING, tier.id());

        try {
            URL url = textureUrl(tier);
            // Each item gets a new random UUID and a null name; the profile only carries the skin.
            PlayerProfile profile = plugin.getServer().createPlayerProfile(UUID.randomUUID(), null);
            profile.getTextures().setSkin(url);
            meta.setOwnerProfile(profile);
        } catch (Exception exception) {
            plugin.getLogger().warning("Invalid head texture in tier " + tier.id()
                    + ": " + exception.getMessage());
        }
        item.setItemMeta(meta);
        return item;
    }

    private URL textureUrl(RadioTier tier) throws Exception {
        // A null or blank texture falls back to the default; any other texture is trimmed.
        String texture = tier.texture() == null || tier.texture().isBlank()
                ? DEFAULT_TEXTURE : tier.texture().trim();
        // A URL type is used as given. Any other type, and the built-in texture, is read as Base64
        // JSON with textures.SKIN.url.
        if (tier.textureType().equalsIgnoreCase("URL") && !texture.equals(DEFAULT_TEXTURE)) {
            return URI.create(texture).toURL();
        }
        // Invalid Base64, invalid JSON or a missing textures.SKIN.url key throws here, and
        // create() logs it.
        String decoded = new String(Base64.getDecoder().decode(texture), StandardCharsets.UTF_8);
        JsonObject root = JsonParser.parseString(decoded).getAsJsonObject();
        String url = root.getAsJsonObject("textures")
                .getAsJsonObject("SKIN").get("url").getAsString();
        return URI.create(url).toURL();
    }

    public String tier(ItemStack item) {
        // Returns null for a null item, an item that is not a head, or a head without the tier
        // tag.
        if (item == null || !(item.getItemMeta() instanceof SkullMeta meta)) return null;
        return meta.getPersistentDataContainer().get(itemTierKey, PersistentDataType.STRING);
    }

    public NamespacedKey blockRadioKey() {
        return blockRadioKey;
    }
}
