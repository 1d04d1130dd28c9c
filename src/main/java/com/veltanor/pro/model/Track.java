/*
 * Immutable description of one audio track; displayName joins artist and title, or uses the title
 * alone when the artist is null or blank.
 */
package com.veltanor.pro.model;

import java.nio.file.Path;

public record Track(
        String id,
        String title,
        String artist,
        Path sourceFile,
        Path convertedFile,
        long durationMillis
) {
    public String displayName() {
        return artist == null || artist.isBlank() ? title : artist + " — " + title;
    }
}
