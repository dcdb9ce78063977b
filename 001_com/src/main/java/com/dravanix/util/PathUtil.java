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

    /**
     * Joins the parts with exactly one slash between two of them; empty and null parts are
     * skipped. The first part keeps its own start, so "http://host" and "/webui/x.html" give
     * "http://host/webui/x.html"; startingSlash then adds or strips a leading slash as in
     * checkSlashes.
     */
    public static String mergePathParts(String[] parts, boolean startingSlash) {
        StringBuilder merged = new StringBuilder();
        for (String part : parts) {
            String trimmed = removeEndingSlash(merged.isEmpty() ? part : removeStartingSlash(part == null ? "" : part));
            if (!trimmed.isEmpty()) {
                merged.append(merged.isEmpty() ? "" : "/").append(trimmed);
            }
        }
        return startingSlash ? addStartingSlash(merged.toString()) : removeStartingSlash(merged.toString());
    }

    /**
     * Gives the path a leading slash when startingSlash is true, or strips its leading slashes
     * when false; nothing else is changed.
     */
    public static String checkStartingSlash(String path, boolean startingSlash) {
        return startingSlash ? addStartingSlash(path) : removeStartingSlash(path == null ? "" : path);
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
