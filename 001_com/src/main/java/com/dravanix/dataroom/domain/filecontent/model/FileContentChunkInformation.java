/*
 * How a file's content is stored: in one piece, or in segments that are uploaded chunk by chunk.
 */
package com.dravanix.dataroom.domain.filecontent.model;

public sealed interface FileContentChunkInformation {

    record NotChunked() implements FileContentChunkInformation {
    }

    /**
     * @param chunkSizeInByte the size of every chunk but the last
     */
    record ChunkedSegments(long chunkSizeInByte) implements FileContentChunkInformation {
    }
}
