/* Stand-in for PlaceholderAPI (no registry serves it here); not the real library. */
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.Nullable;

/** Replaces %identifier_params% placeholders using the registered expansions. */
public final class PlaceholderAPI {
    private static final ConcurrentMap<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {}

    /**
     * Replaces each %identifier_params% by the answer of the expansion registered under identifier (ignoring case).
     * A null answer or an unknown identifier leaves the placeholder unchanged.
     */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        Objects.requireNonNull(text, "text");
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            int open = text.indexOf('%', i);
            if (open < 0) break;
            int close = text.indexOf('%', open + 1);
            if (close < 0) break;
            out.append(text, i, open);
            String body = text.substring(open + 1, close);
            int underscore = body.indexOf('_');
            String identifier = underscore > 0 ? body.substring(0, underscore) : null;
            if (identifier == null || identifier.chars().anyMatch(Character::isWhitespace)) {
                // Not a placeholder: keep the first '%' and let the closing one start the next attempt.
                out.append(text, open, close);
                i = close;
                continue;
            }
            PlaceholderExpansion expansion = EXPANSIONS.get(identifier.toLowerCase(Locale.ROOT));
            String answer = expansion == null ? null : expansion.onRequest(player, body.substring(underscore + 1));
            out.append(answer != null ? answer : text.substring(open, close + 1));
            i = close + 1;
        }
        out.append(text, i, text.length());
        return out.toString();
    }

    /**
     * Stand-in plumbing for {@link PlaceholderExpansion#register()}; not for plug-ins. Returns the lower-cased
     * identifier the expansion was registered under, or null when that identifier is taken.
     */
    public static @Nullable String registerExpansion(PlaceholderExpansion expansion) {
        String id = expansion.getIdentifier().toLowerCase(Locale.ROOT);
        return EXPANSIONS.putIfAbsent(id, expansion) == null ? id : null;
    }

    /** Stand-in plumbing for {@link PlaceholderExpansion#unregister()}; not for plug-ins. */
    public static boolean unregisterExpansion(String id, PlaceholderExpansion expansion) {
        return EXPANSIONS.remove(id, expansion);
    }
}
