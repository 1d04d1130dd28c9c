/*
 * Holds a built pack's path, its SHA-1 as raw bytes and hex, and its size.
 */
package com.veltanor.pro.resourcepack;

import java.nio.file.Path;

public record PackInfo(Path file, byte[] sha1, String sha1Hex, long size) {}
