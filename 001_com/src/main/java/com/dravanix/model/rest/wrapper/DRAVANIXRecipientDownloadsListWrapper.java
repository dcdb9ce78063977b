/*
 * A REST answer that carries, per recipient of a mail, when the recipient downloaded it.
 */
package com.dravanix.model.rest.wrapper;

public interface DRAVANIXRecipientDownloadsListWrapper {
}
