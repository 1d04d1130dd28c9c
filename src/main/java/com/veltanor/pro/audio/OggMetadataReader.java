/*
 * Reads an OGG Vorbis file's duration and its title and artist tags into an
 * AudioConverter.Metadata. read opens the file three separate times. First it searches up to the
 * first 4 MiB for the identification packet to get the sample rate. Then it walks every page
 * header to find the last granule position. Finally it searches the first 4 MiB again for the
 * comment packet. Duration in milliseconds is the last granule divided by the sample rate. A
 * missing identification packet aborts with an IOException, while a missing comment packet only
 * leaves both tags null.
 */
package com.veltanor.pro.audio;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Reads single-stream OGG Vorbis files: the duration is derived from the final
 * granule position and metadata from the Vorbis comment header.
 */
final class OggMetadataReader {
    /**
     * The four bytes every OGG page header must start with; readLastGranule throws on any page
     * whose header differs.
     */
    private static final byte[] CAPTURE = {'O','g','g','S'};
    /**
     * Fixed length of an OGG page header, up to and including the segment-count byte at offset 26.
     */
    private static final int HEADER_SIZE = 27;
    /**
     * Cap of 4 MiB on how much of the file start is loaded when searching for the identification
     * and comment packets; packets starting beyond it are not found.
     */
    private static final int COMMENT_SCAN_LIMIT = 4 * 1024 * 1024;

    private OggMetadataReader() {}

    /**
     * readSampleRate runs first, so a file without an identification packet fails before the page
     * walk. Worked example: granule 441000 at 44100 Hz gives 441000 * 1000.0 / 44100 = 10000 ms. A
     * non-positive rate or no completed granule yields -1.
     */
    static AudioConverter.Metadata read(Path file) throws IOException {
        int sampleRate = readSampleRate(file);
        long granule = readLastGranule(file);
        long duration = sampleRate > 0 && granule >= 0
                ? Math.round((granule * 1000.0D) / sampleRate) : -1L;
        String[] tags = readComments(file);
        return new AudioConverter.Metadata(duration, tags[0], tags[1]);
    }

    private static int readSampleRate(Path file) throws IOException {
        byte[] data;
        try (InputStream input = Files.newInputStream(file)) {
            data = input.readNBytes(Math.min(COMMENT_SCAN_LIMIT, (int) Math.min(Integer.MAX_VALUE, Files.size(file))));
        }
        // Vorbis identification packet: 1 "vorbis" 0 version, then channels,
        // sample rate and bitrates as little-endian integers.
        int index = indexOf(data, new byte[] {1, 'v', 'o', 'r', 'b', 'i', 's'});
        // The sample rate occupies bytes 12 to 15 after the match (7 marker bytes, a 4-byte
        // version, 1 channel byte), so 16 bytes must be present from index.
        if (index < 0 || index + 16 > data.length) {
            throw new IOException(file.getFileName() + " is not a valid OGG Vorbis file");
        }
        // littleInt returns a negative value when the top byte is 0x80 or more; read treats any
        // rate not above zero as unknown.
        return littleInt(data, index + 12);
    }

    private static long readLastGranule(Path file) throws IOException {
        // Stays -1 for an empty file or when no page carries a granule of zero or more.
        long result = -1L;
        try (InputStream input = Files.newInputStream(file)) {
            byte[] header = new byte[HEADER_SIZE];
            while (true) {
                // A clean end of stream is accepted only here, between pages; running out inside a
                // header or segment table throws EOFException.
                int first = input.read();
                if (first < 0) break;
                header[0] = (byte) first;
                readFully(input, header, 1, HEADER_SIZE - 1);
                for (int i = 0; i < CAPTURE.length; i++) {
                    if (header[i] != CAPTURE[i]) {
                        throw new IOException(file.getFileName() + " contains an invalid OGG page");
                    }
                }
                // Granule position sits at bytes 6 to 13; pages are read in file order, so the
                // last non-negative value wins.
                long granule = littleLong(header, 6);
                if (granule >= 0) result = granule; // -1 means "no packet completes on this page"
                int segments = Byte.toUnsignedInt(header[26]);
                byte[] table = input.readNBytes(segments);
                if (table.length != segments) throw new EOFException("Incomplete OGG segment table");
                long payload = 0L;
                // Each lacing byte is 0 to 255 and the payload is their sum, e.g. a table {255,
                // 255, 10} means 520 bytes to skip before the next header.
                for (byte size : table) payload += Byte.toUnsignedInt(size);
                // skipNBytes throws EOFException if the final page's payload is truncated.
                input.skipNBytes(payload);
            }
        }
        return result;
    }

    private static String[] readComments(Path file) throws IOException {
        byte[] data;
        try (InputStream input = Files.newInputStream(file)) {
            data = input.readNBytes(Math.min(COMMENT_SCAN_LIMIT, (int) Math.min(Integer.MAX_VALUE, Files.size(file))));
        }
        int index = indexOf(data, new byte[] {3, 'v', 'o', 'r', 'b', 'i', 's'});
        if (index < 0) return new String[] {null, null};
        try {
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            // Skip the 7 marker bytes; a vendor length and vendor string follow, then a comment
            // count and length-prefixed "KEY=value" entries in UTF-8.
            buffer.position(index + 7);
            int vendorLength = buffer.getInt();
            if (vendorLength < 0 || vendorLength > buffer.remaining()) return new String[] {null, null};
            buffer.position(buffer.position() + vendorLength);
            int comments = buffer.getInt();
            String title = null;
            String artist = null;
            // The remaining >= 4 guard and the length check below stop at a truncated list while
            // keeping tags already found.
            for (int i = 0; i < comments && buffer.remaining() >= 4; i++) {
                int length = buffer.getInt();
                if (length < 0 || length > buffer.remaining()) break;
                byte[] raw = new byte[length];
                buffer.get(raw);
                String entry = new String(raw, StandardCharsets.UTF_8);
                int split = entry.indexOf('=');
                // Entries with no '=' (split -1) or an empty key (split 0) are ignored.
                if (split <= 0) continue;
                // Keys match case-insensitively, so "title=" and "Title=" both count; a later
                // duplicate overwrites an earlier one.
                String key = entry.substring(0, split).toUpperCase(Locale.ROOT);
                if (key.equals("TITLE")) title = entry.substring(split + 1);
                if (key.equals("ARTIST")) artist = entry.substring(split + 1);
            }
            return new String[] {title, artist};
        } catch (RuntimeException ignored) {
            return new String[] {null, null};
        }
    }

    /**
     * Returns the first offset where needle starts, or -1 when absent or when needle is longer
     * than haystack.
     */
    private static int indexOf(byte[] haystack, byte[] needle) {
        for (int i = 0; i <= haystack.length - needle.length; i++) {
            boolean match = true;
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    match = false;
                    break;
                }
            }
            if (match) return i;
        }
        return -1;
    }

    private static int littleInt(byte[] data, int index) {
        return (data[index] & 0xFF) | ((data[index + 1] & 0xFF) << 8)
                | ((data[index + 2] & 0xFF) << 16) | ((data[index + 3] & 0xFF) << 24);
    }

    private static long littleLong(byte[] data, int index) {
        long result = 0L;
        // Walks from the most significant byte at index + 7 down to index, so an all-0xFF field
        // becomes -1.
        for (int i = 7; i >= 0; i--) result = (result << 8) | (data[index + i] & 0xFFL);
        return result;
    }

    /**
     * Loops because a single read may return fewer bytes than requested.
     */
    private static void readFully(InputStream input, byte[] buffer, int offset, int length) throws IOException {
        int done = 0;
        while (done < length) {
            int read = input.read(buffer, offset + done, length - done);
            if (read < 0) throw new EOFException("Incomplete OGG page header");
            done += read;
        }
    }
}
