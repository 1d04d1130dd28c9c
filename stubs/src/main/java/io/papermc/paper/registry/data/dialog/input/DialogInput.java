/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

public interface DialogInput {
    String key();

    static NumberRangeDialogInput.Builder numberRange(String key, Component label, float start, float end) {
        return new NumberRangeDialogInput.Plain(key, label, start, end);
    }
}
