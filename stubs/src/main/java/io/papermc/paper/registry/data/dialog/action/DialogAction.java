/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package io.papermc.paper.registry.data.dialog.action;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.nbt.api.BinaryTagHolder;
import org.jetbrains.annotations.Nullable;

public interface DialogAction {
    static CustomClickAction customClick(Key id, @Nullable BinaryTagHolder additions) {
        return () -> id;
    }

    interface CustomClickAction extends DialogAction {
        Key id();
    }
}
