/*
 * Scans content with ClamAV's clamd over TCP. Each scan opens its own connection, sends
 * "zINSTREAM", the content in chunks each prefixed by its length as 4 bytes big-endian, and a
 * zero-length chunk, then reads clamd's NUL-terminated reply: "stream: OK", "stream: <name> FOUND"
 * or "<reason> ERROR". Signatures named Heuristics.Encrypted.* (clamd's AlertEncrypted) count as
 * encrypted files.
 */
package com.dravanix.server.manager.review.client;

import com.dravanix.server.manager.review.MalwareScanError;
import com.dravanix.server.manager.review.MalwareScanResult;
import com.dravanix.server.manager.review.MalwareScanner;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

@Log4j2
@RequiredArgsConstructor
public class ClamAvScanner implements MalwareScanner
{
    private static final int CONNECT_TIMEOUT_MILLIS = 10_000;
    /**
     * How long clamd may stay silent, while taking the content and while scanning it.
     */
    private static final int READ_TIMEOUT_MILLIS = 300_000;
    private static final int CHUNK_SIZE = 64 * 1024;
    private static final byte[] COMMAND = "zINSTREAM\0".getBytes(StandardCharsets.US_ASCII);
    private static final String REPLY_PREFIX = "stream: ";
    private static final String ENCRYPTED_SIGNATURE_PREFIX = "Heuristics.Encrypted.";
    private static final ScheduledThreadPoolExecutor WRITE_WATCHDOG = newWriteWatchdog();

    @Getter
    private final String providerName;
    private final String host;
    private final int port;
    @Getter
    private final long maxFileSizeInBytes;
    @Getter
    private ScanStatus scanStatus = ScanStatus.IDLE;

    @Override
    public MalwareScanResult scan(final InputStream content, final long contentLength,
        final UUID reference)
    {
        scanStatus = ScanStatus.CONNECTING;
        try (Socket socket = new Socket())
        {
            try
            {
                socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
            }
            catch (IOException e)
            {
                return new MalwareScanResult.Error(MalwareScanError.UNAVAILABLE, e);
            }
            socket.setSoTimeout(READ_TIMEOUT_MILLIS);

            scanStatus = ScanStatus.SENDING;
            final IOException sendFailure = send(content, socket);

            // clamd closes the connection when it refuses the stream (e.g. beyond its
            // StreamMaxLength), but its reply still says why
            scanStatus = ScanStatus.AWAITING_VERDICT;
            final String reply = readReply(socket.getInputStream());
            if (reply.isEmpty() && sendFailure != null)
            {
                return new MalwareScanResult.Error(MalwareScanError.FAILED, sendFailure);
            }
            log.debug("clamd at {}:{} answered '{}' for content of {} ({} bytes)", host, port,
                reply, reference, contentLength);
            scanStatus = ScanStatus.DONE;
            return toResult(reply);
        }
        catch (IOException e)
        {
            return new MalwareScanResult.Error(MalwareScanError.FAILED, e);
        }
        catch (UncheckedIOException e)
        {
            // the content could not be read
            return new MalwareScanResult.Error(MalwareScanError.FAILED, e.getCause());
        }
    }

    /**
     * Nothing to release: every scan closes its own connection.
     */
    @Override
    public void close()
    {}

    /**
     * Sends the command and the content. A failure to read the content is thrown (as an
     * UncheckedIOException); a failure to write to clamd is returned, so that clamd's reply can
     * still be read.
     */
    private static IOException send(final InputStream content, final Socket socket)
        throws IOException
    {
        final var out = new DataOutputStream(
            new BufferedOutputStream(socket.getOutputStream(), CHUNK_SIZE + Integer.BYTES));
        final byte[] chunk = new byte[CHUNK_SIZE];
        try
        {
            out.write(COMMAND);
            int length;
            do
            {
                length = readChunk(content, chunk);
                final ScheduledFuture<?> watchdog = closeWhenStalled(socket);
                try
                {
                    out.writeInt(length);
                    out.write(chunk, 0, length);
                    if (length == 0)
                    {
                        out.flush();
                    }
                }
                finally
                {
                    watchdog.cancel(false);
                }
            }
            while (length > 0);
            return null;
        }
        catch (IOException e)
        {
            return e;
        }
    }

    private static ScheduledThreadPoolExecutor newWriteWatchdog()
    {
        final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, runnable -> {
            final Thread thread = new Thread(runnable, "clamav-write-watchdog");
            thread.setDaemon(true);
            return thread;
        });
        // one watchdog a chunk: a cancelled one leaves the queue at once
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    private static ScheduledFuture<?> closeWhenStalled(final Socket socket)
    {
        return WRITE_WATCHDOG.schedule(() -> {
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
                log.debug("Closing the stalled clamd connection failed", e);
            }
        }, READ_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
    }

    private static int readChunk(final InputStream content, final byte[] chunk)
    {
        try
        {
            return content.readNBytes(chunk, 0, chunk.length);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads up to the terminating NUL or the end of the connection; empty when clamd said nothing.
     */
    private static String readReply(final InputStream in) throws IOException
    {
        final var reply = new ByteArrayOutputStream();
        int read;
        while ((read = in.read()) > 0)
        {
            reply.write(read);
        }
        return reply.toString(StandardCharsets.UTF_8).trim();
    }

    private static MalwareScanResult toResult(final String reply)
    {
        if (reply.startsWith(REPLY_PREFIX) && reply.endsWith(" FOUND"))
        {
            final String signature =
                reply.substring(REPLY_PREFIX.length(), reply.length() - " FOUND".length());
            return signature.startsWith(ENCRYPTED_SIGNATURE_PREFIX)
                ? new MalwareScanResult.EncryptedFile(reply)
                : new MalwareScanResult.VirusFound(reply);
        }
        if (reply.equals(REPLY_PREFIX + "OK"))
        {
            return new MalwareScanResult.Success(reply);
        }
        return new MalwareScanResult.Error(MalwareScanError.FAILED,
            new IOException("clamd answered '" + reply + "'"));
    }
}
