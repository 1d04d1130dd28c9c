package com.veltanor.pro.free;

import java.io.IOException;

public final class FreeTrackLimitException extends IOException {
    private final int actual;

    public FreeTrackLimitException(int actual) {
        // The 12 is written out; keep it equal to FreeEdition.MAX_TRACKS.
        super("Proximity Radio Free supports up to 12 tracks, but " + actual + " supported track files were found");
        this.actual = actual;
    }

    public int actual() {
        return actual;
    }
}
