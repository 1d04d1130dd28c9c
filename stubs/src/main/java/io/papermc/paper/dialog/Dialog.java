/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package io.papermc.paper.dialog;

import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.type.DialogType;
import java.util.function.Consumer;
import net.kyori.adventure.dialog.DialogLike;

/**
 * Builds a dialog directly from a plain builder, without going through Paper's dialog registry.
 */
public interface Dialog extends DialogLike {
    DialogBase base();
    DialogType type();

    static Dialog create(Consumer<RegistryBuilderFactory<Dialog, ? extends DialogRegistryEntry.Builder>> value) {
        DialogRegistryEntry.Plain builder = new DialogRegistryEntry.Plain();
        value.accept(() -> builder);
        return builder.build();
    }
}
