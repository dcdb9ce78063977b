/*
 * The output stream a multipart part is written to while the upload service reads the same bytes
 * as an input stream on another thread: the written blocks go through a bounded queue, so the
 * content is never held whole in memory. The reading task starts with the first write (or at
 * close for empty content); close waits for it and rethrows its failure as an IOException. A
 * write or read that waits longer than the timeout fails, as does content beyond the declared
 * size.
 */
package com.dravanix.dataroom.domain.filecontent.application;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import org.springframework.core.task.AsyncTaskExecutor;

/**
 * Each instance serves one upload: the counters, flags and the single reading task are never
 * reset. Nothing is synchronized, so writes and close are meant to come from one thread.
 */
public class MultiPurposeFileContentUploadOutputStream extends OutputStream {

    /**
     * This end marker is a zero-length array that the reader recognises by identity. write never
     * queues an empty block, so no data block can be mistaken for it.
     */
    private static final byte[] END = new byte[0];

    private final long sizeInByte;
    private final long timeoutInSeconds;
    private final AsyncTaskExecutor taskExecutor;
    private final Function<InputStream, Void> consumer;
    private final BlockingQueue<byte[]> queue;
    /**
     * Null until the first non-empty, in-size write, or close, submits the reading task.
     */
    private Future<Void> consuming;
    /**
     * Running total of accepted bytes, checked against sizeInByte before each block is queued.
     */
    private long written;
    private boolean closed;
    /**
     * Set by an oversized write or a failed hand-over. close then cancels the reader instead of
     * sending the end marker.
     */
    private boolean failed;

    public MultiPurposeFileContentUploadOutputStream(long sizeInByte, int queueCapacity, long timeoutInSeconds,
                                                     AsyncTaskExecutor taskExecutor, Function<InputStream, Void> consumer) {
        this.sizeInByte = sizeInByte;
        this.timeoutInSeconds = timeoutInSeconds;
        this.taskExecutor = taskExecutor;
        this.consumer = consumer;
        this.queue = new ArrayBlockingQueue<>(queueCapacity);
    }

    @Override
    public void write(int b) throws IOException {
        // Only the low eight bits of b are written, as the OutputStream contract specifies.
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("Stream is closed");
        }
        if (len == 0) {
            return;
        }
        // The size is counted before the check. For example, with sizeInByte 10, writes of 6 and
        // then 5 bytes reach 11, and the second write fails before any of its bytes are queued.
        written += len;
        if (written > sizeInByte) {
            failed = true;
            throw new IOException("Content exceeds the announced size of " + sizeInByte + " bytes");
        }
        // An oversized write returns before this point, so an oversized first write never starts
        // the reader.
        startConsuming();
        try {
            // The block is copied because the caller may reuse its buffer once write returns,
            // while the reader takes the block later on another thread.
            put(Arrays.copyOfRange(b, off, off + len));
        } catch (IOException e) {
            failed = true;
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // The stream is marked closed first, so a second close after a failure returns quietly
        // instead of throwing again.
        closed = true;
        if (failed) {
            if (consuming != null) {
                consuming.cancel(true);
            }
            throw new IOException("Upload of file content abandoned after a failed write");
        }
        // For empty content no write has started the reader, so it starts here and reads only the
        // end marker.
        startConsuming();
        put(END);
        try {
            // Waits for the consumer to finish reading and processing. The consumer's own
            // exception comes back as the cause of the IOException.
            consuming.get(timeoutInSeconds, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw new IOException("Upload of file content failed", e.getCause());
        } catch (TimeoutException e) {
            // A consumer that overruns the timeout is interrupted.
            consuming.cancel(true);
            throw new IOException("Upload of file content did not finish in time", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for the upload", e);
        }
    }

    private void startConsuming() {
        if (consuming == null) {
            consuming = taskExecutor.submit(() -> consumer.apply(new QueueInputStream()));
        }
    }

    private void put(byte[] block) throws IOException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutInSeconds);
        try {
            // Offering in 100 ms steps lets the writer notice a reader that has already finished
            // or failed, instead of blocking on a full queue that nothing drains. The overall wait
            // is still bounded by the timeout.
            while (!queue.offer(block, 100, TimeUnit.MILLISECONDS)) {
                if (consuming.isDone()) {
                    throw new IOException("Upload of file content stopped reading", failureOf(consuming));
                }
                if (System.nanoTime() > deadline) {
                    throw new IOException("Upload of file content did not read in time");
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while passing file content on", e);
        }
    }

    /**
     * Gives the reader's failure for use as a cause. That is its own exception, null if it ended
     * normally, or the cancellation or interruption exception itself.
     */
    private static Throwable failureOf(Future<Void> done) {
        try {
            done.get();
            return null;
        } catch (ExecutionException e) {
            return e.getCause();
        } catch (Exception e) {
            return e;
        }
    }

    /**
     * The reading side: hands out the queued blocks until the end marker.
     */
    private final class QueueInputStream extends InputStream {

        private byte[] current = new byte[0];
        private int position;
        private boolean ended;

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            // Masking with 0xff turns the signed byte into 0 to 255, so -1 becomes 255 and only
            // the end of the stream returns -1.
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            // Waits until a block with unread bytes, or the end marker, arrives. The empty initial
            // buffer forces a first poll.
            while (!ended && position == current.length) {
                try {
                    byte[] next = queue.poll(timeoutInSeconds, TimeUnit.SECONDS);
                    if (next == null) {
                        throw new IOException("No file content arrived in time");
                    }
                    // Once the marker has been seen, ended stays true, so later reads return -1
                    // without polling.
                    ended = next == END;
                    current = next;
                    position = 0;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted while reading file content", e);
                }
            }
            if (ended) {
                return -1;
            }
            // A read never spans two blocks; it returns at most what remains of the current block.
            int count = Math.min(len, current.length - position);
            System.arraycopy(current, position, b, off, count);
            position += count;
            return count;
        }
    }
}
