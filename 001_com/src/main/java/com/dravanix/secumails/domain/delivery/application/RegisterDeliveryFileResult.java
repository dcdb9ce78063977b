/*
 * What registering a file for a draft delivery came to: the registered file with its upload
 * permit, or the reason it was refused.
 */
package com.dravanix.secumails.domain.delivery.application;

import com.dravanix.storage.upload.UploadPermit;

public sealed interface RegisterDeliveryFileResult {

    /**
     * @param encryption null for a delivery that is not end-to-end encrypted
     */
    record Success(String fileUuid, UploadPermit uploadPermit, long partSizeInByte, Encryption encryption) implements RegisterDeliveryFileResult {
    }

    record NotFound(String deliveryShareUuid) implements RegisterDeliveryFileResult {
    }

    record FeatureDisabled() implements RegisterDeliveryFileResult {
    }

    record NotOwner(String deliveryShareUuid) implements RegisterDeliveryFileResult {
    }

    record NotDraft(String deliveryShareUuid) implements RegisterDeliveryFileResult {
    }

    record SecurityLevelNotSupported(int securityLevel) implements RegisterDeliveryFileResult {
    }

    record FileNameNotAllowed() implements RegisterDeliveryFileResult {
    }

    record MaxFileSizeExceeded(long maxFileSizeInByte) implements RegisterDeliveryFileResult {
    }

    record QuotaExceeded(long availableBytes) implements RegisterDeliveryFileResult {
    }

    /**
     * How the client encrypts the file before uploading it: segment by segment, each of the given
     * plaintext size but the last.
     */
    record Encryption(String algorithm, long plaintextSegmentSizeInByte) {
    }
}
