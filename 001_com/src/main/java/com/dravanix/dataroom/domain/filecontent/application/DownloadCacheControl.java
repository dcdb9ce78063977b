/*
 * Holds the Cache-Control header value that keeps downloaded content from being cached.
 */
package com.dravanix.dataroom.domain.filecontent.application;

public final class DownloadCacheControl {

    public static final String NO_STORE = "no-cache, no-store, max-age=0, must-revalidate";

    private DownloadCacheControl() {
    }
    
}
