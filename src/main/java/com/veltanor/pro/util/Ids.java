package com.veltanor.pro.util;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Tier and track ids become resource-pack paths, sound-event names
 * ("veltanor:track.<id>.<channel>") and namespaced keys ("craft_<id>"), so they are
 * limited to lowercase a-z, digits, '_' and '-'.
 */
public final class Ids {
    private static final Pattern VALID = Pattern.compile("[a-z0-9_-]+");
    private static final Pattern INVALID_RUN = Pattern.compile("[^a-z0-9_-]+");
    private static final Pattern EDGE_UNDERSCORES = Pattern.compile("^_+|_+$");

    private Ids() {}

    /** Null and empty ids are invalid. */
    public static boolean valid(String id) { return id != null && VALID.matcher(id).matches(); }

    /**
     * Expects the base name without extension. The name is lowercased, each run of other
     * characters becomes one '_' and '_' is trimmed from both ends, so "My Song (Live)" gives
     * "my_song_live". A name with nothing usable left gives "track"; the result is always valid.
     */
    public static String fromFileName(String name) {
        String id = INVALID_RUN.matcher(name == null ? "" : name.toLowerCase(Locale.ROOT)).replaceAll("_");
        id = EDGE_UNDERSCORES.matcher(id).replaceAll("");
        return id.isEmpty() ? "track" : id;
    }
}
