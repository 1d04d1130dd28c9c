/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package io.papermc.paper.registry;

public interface RegistryBuilderFactory<T, B extends RegistryBuilder<T>> {
    B empty();
}
