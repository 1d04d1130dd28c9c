package com.veltanor.pro.model;

import java.util.Locale;

public enum Falloff {
    /** Linear fade from 1 to 0. */
    LINEAR,
    /**
     * Smoothstep fade: flat near the source and near the maximum distance,
     * steepest in between.
     */
    SMOOTH,
    /** No attenuation — same volume the whole range. */
    NONE;

    /**
     * Compute the fade factor in [0.0, 1.0] given the normalized distance
     * (0 = at source, 1 = at maxDistance).
     */
    public double apply(double normalizedDistance) {
        // Clamping makes distances past the range give 0 and negative distances give full volume,
        // whatever the curve.
        double d = Math.max(0.0, Math.min(1.0, normalizedDistance));
        return switch (this) {
            case LINEAR  -> 1.0 - d;
            // For example, d = 0.5 gives 0.5 and d = 0.25 gives 1 - 0.15625 = 0.84375.
            case SMOOTH  -> 1.0 - (d * d * (3.0 - 2.0 * d)); // smoothstep
            case NONE    -> 1.0;
        };
    }

    /**
     * Null or unknown names fall back to LINEAR. Unlike the other parsers, surrounding whitespace
     * is not trimmed, so " smooth" yields LINEAR.
     */
    public static Falloff parse(String s) {
        try { return Falloff.valueOf(s.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException | NullPointerException e) { return LINEAR; }
    }
}
