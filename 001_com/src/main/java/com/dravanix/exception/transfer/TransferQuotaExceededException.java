/*
 * Checked transfer failure: the bytes of a transfer would push usage past the global or group
 * storage quota. Carries the bytes still available and the bytes the transfer requires.
 */
package com.dravanix.exception.transfer;

import com.dravanix.exception.IMetadataHoldingException;

import java.util.Map;

import lombok.Getter;

@Getter
public class TransferQuotaExceededException extends TransferException implements IMetadataHoldingException {

    private static final long serialVersionUID = 1L;

    private final long availableBytes;

    private final long requiredBytes;

    public TransferQuotaExceededException(String message, long availableBytes, long requiredBytes) {
        super(message);
        this.availableBytes = availableBytes;
        this.requiredBytes = requiredBytes;
    }

    @Override
    public Map<String, Object> getMetadata() {
        return Map.of("availableBytes", availableBytes, "requiredBytes", requiredBytes);
    }
}
