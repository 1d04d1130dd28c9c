/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;
import java.util.List;

/**
 * Buttons only; the column count is ignored here, unlike Paper, which keeps it.
 */
public interface MultiActionType extends DialogType {
    List<ActionButton> actions();

    interface Builder {
        Builder columns(int columns);
        MultiActionType build();
    }

    final class Plain implements Builder {
        private final List<ActionButton> actions;
        Plain(List<ActionButton> actions) { this.actions = List.copyOf(actions); }
        public Builder columns(int value) { return this; }
        public MultiActionType build() { List<ActionButton> a = actions; return () -> a; }
    }
}
