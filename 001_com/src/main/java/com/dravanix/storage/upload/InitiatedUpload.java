/*
 * An upload the storage domain expects: the permit its parts are sent with, and the size of every
 * part but the last.
 */
package com.dravanix.storage.upload;

public record InitiatedUpload(UploadPermit permit, long partSizeInByte) {
}
