/*
 * The bearer capability of one upload: its parts are sent with this token.
 */
package com.dravanix.storage.upload;

public record UploadPermit(String token) {
}
