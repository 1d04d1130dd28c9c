/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends PersistentDataHolder, Cloneable {
    Component displayName();
    void displayName(Component name);
    List<Component> lore();
    void lore(List<Component> lore);
    ItemMeta clone();

}
