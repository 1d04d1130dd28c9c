/*
 * Turns each enabled radio tier's nine crafting slots into a shaped recipe whose result is that
 * tier's radio head item. reload() unregisters the keys it added before, then calls register() for
 * each tier. register() builds the 3x3 shape with row(), resolves each slot id through resolve()
 * and builtItem(), and adds the recipe only if every filled slot resolved. A failure in one tier
 * is logged and does not stop the others. The registered list is the only state kept, and it is
 * what lets the next reload() remove the old recipes.
 */
package com.veltanor.pro.radio;

import com.veltanor.pro.VeltaNorPlugin;
import com.veltanor.pro.model.RadioTier;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;

/**
 * Registers shaped recipes from each radio tier file's crafting.ingredients.
 *
 * Slot ids may carry a provider prefix (nexo:, oraxen:, itemsadder:/ia:,
 * mythic:/mythicmobs:, minecraft:/vanilla:); ids without a prefix are treated as
 * vanilla Material names. Resolved ingredient stacks receive exact-choice matching
 * so custom items are not confused with ordinary materials.
 */
public final class CraftingService {
    /**
     * One distinct letter per grid slot, index 0 to 8 in reading order, so row() and register()
     * use the same character for the same slot.
     */
    private static final char[] KEYS = "ABCDEFGHI".toCharArray();

    private final VeltaNorPlugin plugin;
    /**
     * Only keys whose Bukkit.addRecipe call returned true are added here, and only these are
     * removed on reload.
     */
    private final List<NamespacedKey> registered = new ArrayList<>();

    public CraftingService(VeltaNorPlugin plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        // Old recipes are removed first, so a tier whose recipe changed or was disabled does not
        // keep its previous recipe.
        registered.forEach(Bukkit::removeRecipe);
        registered.clear();
        for (RadioTier tier : plugin.configs().tiers()) {
            if (!tier.crafting().enabled()) continue;
            register(tier);
        }
    }

    /**
     * Any exception, such as an absent provider class or an unknown material, lands in the catch
     * below, so the tier is skipped and its key is never tracked.
     */
    private void register(RadioTier tier) {
        try {
            NamespacedKey key = new NamespacedKey(plugin, "craft_" + tier.id());
            ShapedRecipe recipe = new ShapedRecipe(key, plugin.radios().heads().create(tier));
            // Rows use slot offsets 0, 3 and 6; for example a top row of "", "diamond", "" gives "
            // B ".
            recipe.shape(row(tier, 0), row(tier, 3), row(tier, 6));

            boolean any = false;
            for (int i = 0; i < 9; i++) {
                String id = tier.crafting().slots().get(i).trim();
                // Empty or AIR slots are skipped here, matching the space row() wrote for them.
                if (id.isEmpty() || id.equalsIgnoreCase("AIR")) continue;
                ItemStack resolved = resolve(id);
                // A provider may yield null, for example when builtItem finds no usable stack, so
                // null or air is reported with the 1-based slot number.
                if (resolved == null || resolved.getType().isAir()) {
                    throw new IllegalArgumentException("Item not found in slot " + (i + 1) + ": " + id);
                }
                resolved.setAmount(1);
                // ExactChoice matches the placed item against this whole stack rather than only
                // its material, which keeps custom items built on a vanilla base distinct.
                recipe.setIngredient(KEYS[i], new RecipeChoice.ExactChoice(resolved));
                any = true;
            }
            if (!any) throw new IllegalArgumentException("the recipe has no ingredients");
            if (!Bukkit.addRecipe(recipe)) throw new IllegalStateException("the recipe key is already registered");
            registered.add(key);
        } catch (Exception exception) {
            plugin.getLogger().warning("Could not register crafting recipe for tier '"
                    + tier.id() + "': " + exception.getMessage());
        }
    }

    private String row(RadioTier tier, int offset) {
        StringBuilder row = new StringBuilder(3);
        for (int i = offset; i < offset + 3; i++) {
            String slot = tier.crafting().slots().get(i);
            row.append(slot == null || slot.isBlank() || slot.equalsIgnoreCase("AIR") ? ' ' : KEYS[i]);
        }
        return row.toString();
    }

    private ItemStack resolve(String raw) throws Exception {
        // Splits at the first colon only, so "ia:pack:item" gives provider "ia" and id
        // "pack:item", while "stone" has no colon and is treated as minecraft. Only the prefix is
        // lower-cased.
        String[] parts = raw.split(":", 2);
        String provider = parts.length == 2 ? parts[0].toLowerCase(Locale.ROOT) : "minecraft";
        String id = parts.length == 2 ? parts[1] : parts[0];
        return switch (provider) {
            case "nexo" -> builtItem(invokeStatic("com.nexomc.nexo.api.NexoItems", "itemFromId", id));
            case "oraxen" -> builtItem(invokeStatic("io.th0rgal.oraxen.api.OraxenItems", "getItemById", id));
            case "itemsadder", "ia" -> builtItem(invokeStatic("dev.lone.itemsadder.api.CustomStack", "getInstance", id));
            case "mythic", "mythicmobs" -> mythicItem(id);
            case "minecraft", "vanilla" -> new ItemStack(Optional.ofNullable(Material.matchMaterial(id)).orElseThrow());
            // An unknown prefix is not stripped: the whole raw text, colon included, goes to
            // matchMaterial, and orElseThrow throws when nothing matches.
            default -> new ItemStack(Optional.ofNullable(Material.matchMaterial(raw)).orElseThrow());
        };
    }

    /**
     * Reflection keeps the item libraries optional; if the class is absent, Class.forName throws
     * and register() logs it for that tier.
     */
    private Object invokeStatic(String className, String method, String value) throws Exception {
        Class<?> type = Class.forName(className);
        return type.getMethod(method, String.class).invoke(null, value);
    }

    private ItemStack mythicItem(String id) throws Exception {
        Object mythic = Class.forName("io.lumine.mythic.bukkit.MythicBukkit").getMethod("inst").invoke(null);
        Object manager = mythic.getClass().getMethod("getItemManager").invoke(mythic);
        return builtItem(manager.getClass().getMethod("getItemStack", String.class).invoke(manager, id));
    }

    /**
     * Unwraps an Optional, clones a direct ItemStack, and otherwise tries no-arg build() and then
     * getItemStack(), returning a clone of the first ItemStack result. Cloning lets register() set
     * the amount without changing the provider's stack. Null means nothing usable was found.
     */
    private ItemStack builtItem(Object value) throws Exception {
        if (value instanceof Optional<?> optional) value = optional.orElse(null);
        if (value == null) return null;
        if (value instanceof ItemStack stack) return stack.clone();
        for (String methodName : List.of("build", "getItemStack")) {
            try {
                Method method = value.getClass().getMethod(methodName);
                Object result = method.invoke(value);
                if (result instanceof ItemStack resultStack) return resultStack.clone();
            } catch (NoSuchMethodException ignored) {
                // Provider versions expose different build methods; try the next one.
            }
        }
        return null;
    }
}
