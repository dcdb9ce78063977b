/*
 * Checks a file that is too large to stream to a scanner by its content hash instead: the file's
 * stored content is read once to compute its SHA-256, which the scanner then looks up. The outcome
 * says whether to block the file, accept it as hash-checked only, leave it unchecked, or try again
 * on a later run.
 */
package com.dravanix.server.manager.review;

import com.dravanix.model.IFileNode;
import com.dravanix.server.manager.share.StorageInputStreamIterator;
import com.dravanix.server.manager.storage.IStorageManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.stereotype.Component;

@Log4j2
@Component
@RequiredArgsConstructor
public class OversizedFileHashLookup
{
    public enum Outcome
    {
        /**
         * The scanner knows the content as malicious.
         */
        BLOCK,
        /**
         * The scanner knows the content as clean; it was checked by its hash only.
         */
        LIMITED,
        /**
         * Nothing could be said about the content; it stays unchecked.
         */
        SKIP,
        /**
         * The scanner could not answer now; ask again on a later run.
         */
        DEFER
    }

    private final IStorageManager storageManager;

    /**
     * @param reference the share or file the lookup is made for, passed on to the scanner
     * @param kind what the reference is ("share" or "file"), for the log
     */
    public Outcome lookUp(final MalwareScanner malwareScanner, final IFileNode fileNode,
        final UUID reference, final String kind)
    {
        if (!malwareScanner.supportsHashLookup())
        {
            log.info("File [{}] of {} [{}] is not checked: {} has no hash lookup.",
                fileNode.getUuid(), kind, reference, malwareScanner.getProviderName());
            return Outcome.SKIP;
        }

        final String sha256;
        try
        {
            final Optional<String> hash = sha256Of(fileNode);
            if (hash.isEmpty())
            {
                log.warn("File [{}] of {} [{}] is not checked: it has no stored content.",
                    fileNode.getUuid(), kind, reference);
                return Outcome.SKIP;
            }
            sha256 = hash.get();
        }
        catch (IOException | UncheckedIOException e)
        {
            log.warn("File [{}] of {} [{}] is not checked: its content could not be read.",
                fileNode.getUuid(), kind, reference, e);
            return Outcome.SKIP;
        }

        final Outcome outcome = switch (malwareScanner.lookUpHash(sha256, reference))
        {
            case MalwareScanResult.VirusFound _, MalwareScanResult.EncryptedFile _,
                MalwareScanResult.UnsupportedMimeType _ -> Outcome.BLOCK;
            case MalwareScanResult.Success _ -> Outcome.LIMITED;
            case MalwareScanResult.HashLookupInconclusive _ -> Outcome.SKIP;
            case MalwareScanResult.Error error when error.error().isRetryable() -> Outcome.DEFER;
            case MalwareScanResult.Error error ->
            {
                log.warn("Hash lookup of file [{}] of {} [{}] using {} failed ({}).",
                    fileNode.getUuid(), kind, reference, malwareScanner.getProviderName(),
                    error.error(), error.exception());
                yield Outcome.SKIP;
            }
        };
        log.info("Hash lookup of file [{}] of {} [{}] (SHA-256 {}) using {}: {}", fileNode.getUuid(),
            kind, reference, sha256, malwareScanner.getProviderName(), outcome);
        return outcome;
    }

    /**
     * Empty when the file has no stored segments.
     */
    private Optional<String> sha256Of(final IFileNode fileNode) throws IOException
    {
        final var iterator = new StorageInputStreamIterator(new ArrayDeque<>(List.of(fileNode)),
            storageManager);
        if (!iterator.hasNext())
        {
            return Optional.empty();
        }
        final MessageDigest digest = DigestUtils.getSha256Digest();
        try (InputStream content = iterator.next())
        {
            DigestUtils.updateDigest(digest, content);
        }
        return Optional.of(HexFormat.of().formatHex(digest.digest()));
    }
}
