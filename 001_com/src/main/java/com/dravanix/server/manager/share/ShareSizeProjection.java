/*
 * The summed content length of the files of one share, a row of IShareRepository.findTotalSizes.
 */
package com.dravanix.server.manager.share;

public interface ShareSizeProjection {

    Long getShareId();

    Long getTotalSize();
}
