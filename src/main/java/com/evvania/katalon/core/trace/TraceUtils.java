package com.evvania.katalon.core.trace;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.apache.commons.io.FileUtils;

import com.google.gson.Gson;

/**
 * File and time helpers for trace recording.
 */
public class TraceUtils {

    private static final Gson GSON = new Gson();

    private TraceUtils() {
    }

    /**
     * Returns a monotonic clock reading in milliseconds, for measuring durations.
     */
    public static long monotonicMs() {
        return System.nanoTime() / 1_000_000L;
    }

    /**
     * Appends the object as one JSON line to the file, creating it and its folders as needed.
     * Calls from several threads are written one after the other.
     */
    public static synchronized void appendJsonLine(File file, Object object) {
        try {
            FileUtils.writeStringToFile(file, GSON.toJson(object) + "\n", StandardCharsets.UTF_8, true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Returns the SHA-1 of the bytes as 40 lowercase hex digits.
     */
    public static String sha1Hex(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes the bytes to the file, creating its folders as needed.
     */
    public static void writeBytes(File file, byte[] bytes) {
        try {
            FileUtils.writeByteArrayToFile(file, bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
