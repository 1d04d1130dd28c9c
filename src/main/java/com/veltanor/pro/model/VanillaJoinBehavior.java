/*
 * Lists the join behaviours a tier can pick for vanilla playback and parses config text
 * case-insensitively, defaulting to WAIT_FOR_SYNC for null or unknown text.
 */
package com.veltanor.pro.model;

import java.util.Locale;

public enum VanillaJoinBehavior {
    PLAY_FROM_START, RESTART_TRACK, WAIT_FOR_SYNC;

    public static VanillaJoinBehavior parse(String value) {
        if (value == null) return WAIT_FOR_SYNC;
        try {
            return VanillaJoinBehavior.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return WAIT_FOR_SYNC;
        }
    }
}
