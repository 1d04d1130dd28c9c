/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.RegistryBuilder;
import io.papermc.paper.registry.data.dialog.type.DialogType;

/**
 * Holds a dialog's base and type; Plain turns them into a Dialog and refuses when either is unset.
 */
public interface DialogRegistryEntry {
    DialogBase base();
    DialogType type();

    interface Builder extends DialogRegistryEntry, RegistryBuilder<Dialog> {
        Builder base(DialogBase base);
        Builder type(DialogType type);
    }

    /** The plain builder behind Dialog.create. */
    final class Plain implements Builder {
        private DialogBase base;
        private DialogType type;
        public DialogBase base() { return base; }
        public DialogType type() { return type; }
        public Builder base(DialogBase value) { base = value; return this; }
        public Builder type(DialogType value) { type = value; return this; }
        public Dialog build() {
            DialogBase b = base; DialogType t = type;
            if (b == null || t == null) throw new IllegalStateException("A dialog needs a base and a type");
            return new Dialog() { public DialogBase base() { return b; } public DialogType type() { return t; } };
        }
    }
}
