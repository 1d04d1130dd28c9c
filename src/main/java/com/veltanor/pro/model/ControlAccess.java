/*
 * Lists who may control a radio and parses config text case-insensitively into a level, falling
 * back to TRUSTED_PLAYERS for null or unknown text.
 */
package com.veltanor.pro.model;

import java.util.Locale;

public enum ControlAccess {
    ADMIN_ONLY, TRUSTED_PLAYERS, ALL;

    public static ControlAccess parse(String value) {
        if (value == null) return TRUSTED_PLAYERS;
        try {
            return ControlAccess.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return TRUSTED_PLAYERS;
        }
    }
}
