/*
 * How a delivery's files are downloaded: all as one ZIP, one single file, or end-to-end
 * encrypted through the client.
 */
package com.dravanix.secumails.domain.download.model;

public enum DownloadType {
    ZIP,
    SINGLE_FILE,
    E2EE
}
