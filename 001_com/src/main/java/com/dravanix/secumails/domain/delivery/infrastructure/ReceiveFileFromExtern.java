/*
 * The port through which a file's content comes into a delivery share from outside: register the
 * file, send its segments, commit each segment with its hash and length.
 */
package com.dravanix.secumails.domain.delivery.infrastructure;

import com.dravanix.exception.RegistrationException;
import com.dravanix.exception.transfer.TransferException;

import java.io.IOException;
import java.io.InputStream;

public interface ReceiveFileFromExtern {

    FileNodePublicDTO createFileForDelivery(String name, String deliveryShareUuid, long contentLength, long lastModified)
            throws RegistrationException, TransferException;

    void createSegmentForDelivery(String fileUuid, int segmentNumber, InputStream fileInputStream, long transferLength,
            long segmentContentLength) throws IOException, TransferException;

    void commitSegmentForDelivery(String fileUuid, int segmentNumber, String transferHash, long transferLength) throws TransferException;
}
