/* Stand-in server for Paper (no registry serves it here); not the real Paper. */
package standin;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

/** The plain data holders: persistent data, item meta, skull profiles and a player's inventory. */
final class Things {
    private Things() {}

    static final class Data implements PersistentDataContainer {
        private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();
        /**
         * Stores the value itself and ignores the type argument, unlike Bukkit, which converts it
         * to its primitive form through the type before storing.
         */
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key, Objects.requireNonNull(value)); }
        public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) { Object value = values.get(key); return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null; }
        public void remove(NamespacedKey key) { values.remove(key); }
        public Set<NamespacedKey> getKeys() { return Set.copyOf(values.keySet()); }
        Data copy() { Data copy = new Data(); copy.values.putAll(values); return copy; }
        @Override public boolean equals(Object o) { return o instanceof Data d && d.values.equals(values); }
        @Override public int hashCode() { return values.hashCode(); }
        @Override public String toString() { return values.toString(); }
    }

    static class Meta implements ItemMeta {
        Component name; List<Component> lore; Data data = new Data();
        public Component displayName() { return name; }
        public void displayName(Component value) { name = value; }
        public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
        public void lore(List<Component> value) { lore = value == null ? null : List.copyOf(value); }
        public PersistentDataContainer getPersistentDataContainer() { return data; }
        public Meta clone() { try { Meta copy = (Meta) super.clone(); copy.data = data.copy(); return copy; } catch (CloneNotSupportedException impossible) { throw new AssertionError(impossible); } }
        @Override public boolean equals(Object o) { return o != null && o.getClass() == getClass() && Objects.equals(((Meta) o).name, name) && Objects.equals(((Meta) o).lore, lore) && ((Meta) o).data.equals(data); }
        @Override public int hashCode() { return Objects.hash(name, lore, data); }
        @Override public String toString() { return name == null ? "" : "\"" + Output.plain(name) + "\""; }
    }

    static final class Skull extends Meta implements SkullMeta {
        PlayerProfile profile;
        public void setOwnerProfile(PlayerProfile value) { profile = value == null ? null : value.clone(); }
        @Override public Skull clone() { return (Skull) super.clone(); }
        @Override public boolean equals(Object o) { return super.equals(o) && Objects.equals(((Skull) o).profile, profile); }
        @Override public int hashCode() { return super.hashCode(); }
    }

    static final ItemFactory ITEMS = material -> material == Material.PLAYER_HEAD ? new Skull() : new Meta();

    static final class Profile implements PlayerProfile, PlayerTextures {
        private final UUID id; private final String name; private URL skin;
        Profile(UUID id, String name) { this.id = id; this.name = name; }
        public PlayerTextures getTextures() { return this; }
        public void setSkin(URL value) { skin = value; }
        public Profile clone() { Profile copy = new Profile(id, name); copy.skin = skin; return copy; }
        @Override public boolean equals(Object o) { return o instanceof Profile p && Objects.equals(p.id, id) && Objects.equals(p.name, name) && Objects.equals(String.valueOf(p.skin), String.valueOf(skin)); }
        @Override public int hashCode() { return Objects.hash(id, name); }
    }

    /** 36 slots; slot 0 is the main hand. Stacks merge with similar ones up to 64. */
    static final class Inventory implements PlayerInventory {
        /**
         * Holds only the 36 storage slots; a Bukkit player inventory also has armour and off-hand
         * slots, so indexes above 35 throw here.
         */
        private final ItemStack[] slots = new ItemStack[36];
        public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
            HashMap<Integer, ItemStack> leftovers = new HashMap<>();
            for (int index = 0; index < items.length; index++) {
                ItemStack rest = items[index].clone();
                // Every item stacks to 64 and slots fill in index order, unlike Bukkit, which uses
                // each material's own maximum stack size and tops up partial similar stacks before
                // taking an empty slot.
                for (int slot = 0; slot < slots.length && rest.getAmount() > 0; slot++) {
                    if (slots[slot] == null) { int moved = Math.min(64, rest.getAmount()); slots[slot] = rest.clone(); slots[slot].setAmount(moved); rest.setAmount(rest.getAmount() - moved); }
                    else if (slots[slot].isSimilar(rest) && slots[slot].getAmount() < 64) { int moved = Math.min(64 - slots[slot].getAmount(), rest.getAmount()); slots[slot].setAmount(slots[slot].getAmount() + moved); rest.setAmount(rest.getAmount() - moved); }
                }
                if (rest.getAmount() > 0) leftovers.put(index, rest);
            }
            return leftovers;
        }
        public ItemStack getItem(int index) { return slots[index]; }
        public void setItem(int index, ItemStack item) { slots[index] = item == null || item.getAmount() <= 0 ? null : item; }
    }
}
