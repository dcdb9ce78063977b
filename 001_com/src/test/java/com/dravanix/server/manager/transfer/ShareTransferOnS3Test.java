package com.dravanix.server.manager.transfer;

import com.dravanix.storage.S3MockServer;

import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The upload, download and deletion of ShareTransferTest with the files kept in S3 (S3Mock) instead
 * of on disk. The upload rules and the ticket owner rule don't touch storage and run once, in the
 * parent.
 */
class ShareTransferOnS3Test extends ShareTransferTest {

    @DynamicPropertySource
    static void s3(DynamicPropertyRegistry registry) {
        registry.add("dravanix.aws.enabled", () -> "true");
        registry.add("dravanix.aws.endpoint", S3MockServer::endpoint);
        registry.add("dravanix.aws.bucket.name", () -> "transfer-test");
        registry.add("dravanix.aws.region.static", () -> "us-east-1");
        registry.add("dravanix.aws.credentials.accessKey", () -> "local");
        registry.add("dravanix.aws.credentials.secretKey", () -> "local");
    }

    @Override
    void aFileAgainstTheUploadRulesIsRefusedAndNotKept() {
    }

    @Override
    void aTicketPresentedByAnotherUserIsRefused() {
    }
}
