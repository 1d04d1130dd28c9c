/*
 * Carries the number of supported track files found when it exceeds the free track limit, so it
 * can be raised where an IOException is allowed.
 */
package com.veltanor.pro.free;

import java.io.IOException;

public final class FreeTrackLimitException extends IOException {
    private final int actual;

    public FreeTrackLimitException(int actual) {
        super("Proximity Radio Free supports up to " + FreeEdition.MAX_TRACKS + " tracks, but " + actual + " supported track files were found");
        this.actual = actual;
    }

    public int actual() {
        return actual;
    }
}
