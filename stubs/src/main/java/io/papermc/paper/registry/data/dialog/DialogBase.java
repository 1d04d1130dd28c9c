/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import java.util.List;
import net.kyori.adventure.text.Component;

/**
 * A dialog's title, body and inputs only.
 */
public interface DialogBase {
    Component title();
    List<DialogBody> body();
    List<DialogInput> inputs();

    static Builder builder(Component title) { return new Plain(title); }

    interface Builder {
        Builder body(List<? extends DialogBody> body);
        Builder inputs(List<? extends DialogInput> inputs);
        Builder canCloseWithEscape(boolean canCloseWithEscape);
        DialogBase build();
    }

    final class Plain implements Builder {
        private final Component title;
        private List<DialogBody> body = List.of();
        private List<DialogInput> inputs = List.of();
        Plain(Component title) { this.title = title; }
        public Builder body(List<? extends DialogBody> value) { body = List.copyOf(value); return this; }
        public Builder inputs(List<? extends DialogInput> value) { inputs = List.copyOf(value); return this; }
        /**
         * Ignored here; Paper's dialog base keeps the escape-closing setting.
         */
        public Builder canCloseWithEscape(boolean value) { return this; }
        public DialogBase build() {
            Component t = title; List<DialogBody> b = body; List<DialogInput> i = inputs;
            return new DialogBase() { public Component title() { return t; } public List<DialogBody> body() { return b; } public List<DialogInput> inputs() { return i; } };
        }
    }
}
