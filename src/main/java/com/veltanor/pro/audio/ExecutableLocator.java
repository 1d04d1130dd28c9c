/*
 * Searches for a named executable in an optional configured location, each PATH entry and a few
 * fixed install folders, returning the absolute path of the first regular file found.
 */
package com.veltanor.pro.audio;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Optional;

public final class ExecutableLocator {
    private ExecutableLocator() {}

    public static Optional<String> locate(String configured, String executable) {
        String suffix = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win") ? ".exe" : "";
        ArrayList<Path> candidates = new ArrayList<>();
        // A null, blank or "auto" setting adds no candidate; a directory gets the executable name
        // appended, so "/opt/ff" becomes "/opt/ff/ffmpeg", and anything else is treated as the
        // file itself.
        if (configured != null && !configured.isBlank() && !configured.equalsIgnoreCase("auto")) {
            Path configuredPath = Path.of(configured);
            candidates.add(Files.isDirectory(configuredPath)
                    ? configuredPath.resolve(executable + suffix) : configuredPath);
        }
        String pathVariable = System.getenv("PATH");
        if (pathVariable != null) {
            for (String entry : pathVariable.split(File.pathSeparator)) {
                // Blank entries, such as the gap in "a::b", are skipped.
                if (!entry.isBlank()) candidates.add(Path.of(entry, executable + suffix));
            }
        }
        // The fixed fallbacks are checked last; Windows folders are used when the .exe suffix
        // applies, Unix folders otherwise.
        if (!suffix.isEmpty()) {
            candidates.add(Path.of("C:/ffmpeg/bin", executable + suffix));
            candidates.add(Path.of("C:/Program Files/ffmpeg/bin", executable + suffix));
        } else {
            candidates.add(Path.of("/usr/bin", executable));
            candidates.add(Path.of("/usr/local/bin", executable));
        }
        // Only regular-file existence is tested, not execute permission, so the first existing
        // match wins.
        return candidates.stream().filter(Files::isRegularFile).map(path -> path.toAbsolutePath().toString()).findFirst();
    }
}
