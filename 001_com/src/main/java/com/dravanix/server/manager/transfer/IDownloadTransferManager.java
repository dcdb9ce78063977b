/*
 * The transfer manager of downloads.
 */
package com.dravanix.server.manager.transfer;

public interface IDownloadTransferManager extends ITransferManager, IWebDownloadTransferManager {
}
