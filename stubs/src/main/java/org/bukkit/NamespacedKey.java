/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.Plugin;

/**
 * Unlike Bukkit, which throws on characters not allowed in a namespace or key, this stub checks
 * neither argument.
 */
public final class NamespacedKey {
    private final String namespace;
    private final String key;
    public NamespacedKey(String namespace, String key) { this.namespace = namespace; this.key = key; }
    public NamespacedKey(Plugin plugin, String key) { this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT)); }
    public String getNamespace() { return namespace; }
    public String getKey() { return key; }
    @Override public boolean equals(Object o) { return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key); }
    @Override public int hashCode() { return toString().hashCode(); }
    @Override public String toString() { return namespace + ":" + key; }
}
