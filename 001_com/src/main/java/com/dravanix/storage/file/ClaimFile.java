/*
 * The owner of an uploaded file takes it over: the storage domain asks the owning context to claim
 * a file once its upload is complete, with the size that arrived.
 */
package com.dravanix.storage.file;

public interface ClaimFile {

    Result claim(String fileUuid, long uploadedSizeInByte);

    sealed interface Result {

        record Claimed() implements Result {
        }

        /**
         * @param code why the owner does not take the file
         */
        record Rejected(String code) implements Result {
        }
    }
}
