/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit.inventory;

import java.util.List;

public interface RecipeChoice {
    boolean test(ItemStack item);

    /** Matches only stacks similar to one of its choices (same type and meta). */
    class ExactChoice implements RecipeChoice {
        private final List<ItemStack> choices;
        public ExactChoice(ItemStack stack) { this.choices = List.of(stack.clone()); }
        public boolean test(ItemStack item) { return choices.stream().anyMatch(choice -> choice.isSimilar(item)); }
        @Override public String toString() { return choices.toString(); }
    }
}
