/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

public interface DialogBody {
    static PlainMessageDialogBody plainMessage(Component contents) {
        return () -> contents;
    }
}
