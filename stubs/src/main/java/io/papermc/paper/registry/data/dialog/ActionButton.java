/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;
import net.kyori.adventure.text.Component;
import org.jetbrains.annotations.Nullable;

/**
 * A button's label and optional action.
 */
public interface ActionButton {
    Component label();
    @Nullable DialogAction action();

    static Builder builder(Component label) { return new Plain(label); }

    interface Builder {
        Builder tooltip(@Nullable Component tooltip);
        Builder width(int width);
        Builder action(@Nullable DialogAction action);
        ActionButton build();
    }

    final class Plain implements Builder {
        private final Component label;
        private DialogAction action;
        Plain(Component label) { this.label = label; }
        /**
         * Tooltip and width are dropped here, unlike Paper, whose buttons keep them.
         */
        public Builder tooltip(@Nullable Component value) { return this; }
        public Builder width(int value) { return this; }
        public Builder action(@Nullable DialogAction value) { action = value; return this; }
        public ActionButton build() {
            Component l = label; DialogAction a = action;
            return new ActionButton() { public Component label() { return l; } public DialogAction action() { return a; } };
        }
    }
}
