/*
 * The sending end of a delivery or a transfer: the user who sends a delivery or uploads, or the
 * share a download is served from.
 */
package com.dravanix.model;

public interface ISender extends ITransferEndpoint {
}
