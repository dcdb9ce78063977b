/*
 * Slash handling for URL paths.
 */
package com.dravanix.util;

public final class PathUtil {

    private PathUtil() {
    }

    /**
     * Collapses repeated slashes, drops a trailing slash and gives the path a leading slash when
     * startingSlash is true, or strips it when false; null counts as the empty path. "//a//b/"
     * gives "/a/b", and "" gives "/" with a leading slash.
     */
    public static String checkSlashes(String path, boolean startingSlash) {
        String collapsed = path == null ? "" : path.replaceAll("/{2,}", "/");
        collapsed = removeEndingSlash(collapsed);
        return startingSlash ? addStartingSlash(collapsed) : removeStartingSlash(collapsed);
    }

    public static String addStartingSlash(String path) {
        if (path == null) {
            return "/";
        }
        return path.startsWith("/") ? path : "/" + path;
    }

    public static String removeEndingSlash(String path) {
        if (path == null) {
            return "";
        }
        String ret = path;
        while (ret.endsWith("/")) {
            ret = ret.substring(0, ret.length() - 1);
        }
        return ret;
    }

    private static String removeStartingSlash(String path) {
        String ret = path;
        while (ret.startsWith("/")) {
            ret = ret.substring(1);
        }
        return ret;
    }
}
