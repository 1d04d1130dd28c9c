/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;
import org.jetbrains.annotations.Nullable;

/**
 * A labelled slider between start and end.
 */
public interface NumberRangeDialogInput extends DialogInput {
    Component label();
    float start();
    float end();
    @Nullable Float initial();

    interface Builder {
        Builder step(@Nullable Float step);
        Builder initial(@Nullable Float initial);
        Builder width(int width);
        Builder labelFormat(String labelFormat);
        NumberRangeDialogInput build();
    }

    /** The plain builder and value behind DialogInput.numberRange. */
    final class Plain implements Builder {
        private final String key; private final Component label; private final float start, end;
        private Float initial;
        Plain(String key, Component label, float start, float end) { this.key = key; this.label = label; this.start = start; this.end = end; }
        /**
         * Step, width and label format are ignored in this stub; Paper's inputs keep all three.
         */
        public Builder step(@Nullable Float value) { return this; }
        public Builder initial(@Nullable Float value) { initial = value; return this; }
        public Builder width(int value) { return this; }
        public Builder labelFormat(String value) { return this; }
        public NumberRangeDialogInput build() { return new Value(key, label, start, end, initial); }
    }

    record Value(String key, Component label, float start, float end, Float initial) implements NumberRangeDialogInput {}
}
