/*
 * Checked transfer failure: an upload is larger than the configured maximum upload size. Carries
 * the maximum and the actual size in bytes; the actual size is -1 when it is not known.
 */
package com.dravanix.exception.transfer;

import com.dravanix.exception.IMetadataHoldingException;

import java.util.Map;

import lombok.Getter;

@Getter
public class MaxUploadSizeExceededException extends TransferException implements IMetadataHoldingException {

    private static final long serialVersionUID = 1L;

    private final long maxUploadSize;

    private final long actualSize;

    public MaxUploadSizeExceededException(String message, long maxUploadSize, long actualSize) {
        super(message);
        this.maxUploadSize = maxUploadSize;
        this.actualSize = actualSize;
    }

    @Override
    public Map<String, Object> getMetadata() {
        return Map.of("maxUploadSize", maxUploadSize, "actualSize", actualSize);
    }
}
