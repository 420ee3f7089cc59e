package com.evvania.katalon.core.webui.util;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Path helpers.
 */
public class FileUtil {

    private FileUtil() {
    }

    /**
     * Returns true when the path lies inside the base folder.
     */
    public static boolean isInBaseFolder(String path, String baseFolder) {
        return normalize(path).startsWith(normalize(baseFolder));
    }

    /**
     * Returns the path relative to the base folder, e.g. "shots/a.png" for "/p/shots/a.png" and "/p".
     */
    public static String getRelativePath(String path, String baseFolder) {
        return normalize(baseFolder).relativize(normalize(path)).toString();
    }

    private static Path normalize(String path) {
        return Paths.get(path).toAbsolutePath().normalize();
    }
}
