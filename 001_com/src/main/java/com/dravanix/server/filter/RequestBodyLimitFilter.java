/*
 * Refuses requests whose body size or framing does not suit the target path, before they reach the
 * rest of the filter chain. Each request is matched against an ordered list of upload endpoints.
 * The matching entry, or none, together with whether the Content-Type is multipart, yields either
 * a fixed verdict or a size check against the declared Content-Length. Only headers are inspected
 * and the body is never read here. A refused request gets just a status code, and the chain is not
 * continued.
 */
package com.dravanix.server.filter;

import com.dravanix.config.resolver.ReleaseFlagResolver;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Limits request bodies by their declared {@code Content-Length}.
 *
 * <p>Upload endpoints are an explicitly enumerated set ({@link #UPLOAD_ENDPOINTS}), each tagged with how its body is
 * framed. Multipart requests to any other path are refused with {@code 415}. All other requests are limited to
 * {@link #MAX_CONTENT_LENGTH}; a body sent with {@code Transfer-Encoding} but without a declared length is refused with
 * {@code 411}, one declaring more than the applicable limit with {@code 413}.
 *
 * <p>The filter is active only while the release flag {@link #RELEASE_FLAG} is enabled.
 */
@NullMarked
public class RequestBodyLimitFilter extends OncePerRequestFilter {

    /** The release flag controlling this limit. */
    public static final String RELEASE_FLAG = "dravanix.releaseFlags.security.requestBodyLimit.enabled";

    /** One MiB in bytes. */
    private static final long MEBIBYTE = 1_048_576L;

    /** General cap on the declared body size, also the default for small multipart uploads. */
    static final long MAX_CONTENT_LENGTH = 20 * MEBIBYTE;

    /** Cap on the declared body size of secuform image uploads. */
    static final long SECUFORM_IMAGE_MAX_CONTENT_LENGTH = 5 * MEBIBYTE;

    /** Compared case-insensitively, as media types are case-insensitive. */
    private static final String MULTIPART_TYPE_PREFIX = "multipart/";

    /**
     * The paths that accept uploads, each annotated with how its body is framed. The first matching entry applies.
     */
    private static final List<UploadEndpoint> UPLOAD_ENDPOINTS = List.of(
        new UploadEndpoint.StreamedMultipart("/datarooms/upload/file"),
        new UploadEndpoint.StreamedMultipart("/api/trustnetworks/v1/receive-delivery/file/{fileUuid}/segment/{segmentNumber}"),
        new UploadEndpoint.StreamedMultipart("/datarooms/upload/fileinchunks"),
        new UploadEndpoint.StreamedMultipart("/api/2/file/{fileUuid}/upload/{segmentNumber:\\d+}"),
        new UploadEndpoint.RawUpload("/api/storage/v1/uploads/{uuid}/parts/{partNumber}"),
        new UploadEndpoint.SmallMultipart("/api/2/secuform/{secuformId}/staticfile/background", SECUFORM_IMAGE_MAX_CONTENT_LENGTH),
        new UploadEndpoint.SmallMultipart("/api/2/secuform/{secuformId}/staticfile/disclaimer", SECUFORM_IMAGE_MAX_CONTENT_LENGTH),
        new UploadEndpoint.SmallMultipart("/api/2/admin/config/groups/{group}/files/{key}"),
        new UploadEndpoint.SmallMultipart("/webui/admin/configForm.html"),
        new UploadEndpoint.SmallMultipart("/webui/admin/certificateInfo.html"),
        new UploadEndpoint.SmallMultipart("/webui/licenseKey.html"));

    /**
     * The flag is asked for on every request, not once at construction.
     */
    private final ReleaseFlagResolver releaseFlags;

    public RequestBodyLimitFilter(ReleaseFlagResolver releaseFlags) {
        this.releaseFlags = releaseFlags;
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        // When this returns true, OncePerRequestFilter skips doFilterInternal and passes the
        // request straight on, so a disabled flag means no checks at all.
        return !releaseFlags.isReleaseFlagEnabled(RELEASE_FLAG);
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
        FilterChain filterChain)
        throws ServletException, IOException {
        // Only ACCEPT continues the chain. The other verdicts set a status and return without
        // writing a body, so later filters and handlers never see the request.
        switch (verdict(request)) {
            case ACCEPT -> filterChain.doFilter(request, response);
            case UNSUPPORTED_MEDIA_TYPE -> response.setStatus(HttpStatus.UNSUPPORTED_MEDIA_TYPE.value());
            case LENGTH_REQUIRED -> response.setStatus(HttpStatus.LENGTH_REQUIRED.value());
            case TOO_LARGE -> response.setStatus(HttpStatus.CONTENT_TOO_LARGE.value());
        }
    }

    /**
     * Whether the body is multipart decides which switch applies. Example: a multipart POST to
     * /api/2/secuform/7/staticfile/background declaring 6 MiB matches a SmallMultipart entry with
     * a 5 MiB limit and yields TOO_LARGE. A multipart POST to an unlisted path gets 415 whatever
     * its size.
     */
    private static Verdict verdict(HttpServletRequest request) {
        UploadEndpoint endpointOrNull = uploadEndpointFor(request);
        if (isMultipart(request)) {
            // case null is required because a pattern switch throws NullPointerException on a null
            // selector, and uploadEndpointFor returns null for unlisted paths.
            return switch (endpointOrNull) {
                case UploadEndpoint.StreamedMultipart _ -> Verdict.ACCEPT;
                case UploadEndpoint.SmallMultipart(_, long limit) -> withinLimit(request, limit);
                // A raw-upload path takes only non-multipart bodies, so a multipart body there is
                // a media-type mismatch.
                case UploadEndpoint.RawUpload _ -> Verdict.UNSUPPORTED_MEDIA_TYPE;
                case null -> Verdict.UNSUPPORTED_MEDIA_TYPE;
            };
        }
        return switch (endpointOrNull) {
            case null -> withinLimit(request, MAX_CONTENT_LENGTH);
            // A streamed endpoint is unlimited only for multipart bodies; any other body sent
            // there is held to the general 20 MiB cap.
            case UploadEndpoint.StreamedMultipart _ -> withinLimit(request, MAX_CONTENT_LENGTH);
            case UploadEndpoint.SmallMultipart(_, long limit) -> withinLimit(request, limit);
            // Raw part uploads skip both the size check and the 411 check for transfer-encoded
            // bodies.
            case UploadEndpoint.RawUpload _ -> Verdict.ACCEPT;
        };
    }

    /**
     * Returns null when no pattern matches, and verdict treats that as an ordinary request without
     * upload rules.
     */
    private static @Nullable UploadEndpoint uploadEndpointFor(HttpServletRequest request) {
        return UPLOAD_ENDPOINTS.stream()
            .filter(endpoint -> endpoint.matcher().matches(request))
            .findFirst()
            .orElse(null);
    }

    /**
     * getContentLengthLong gives -1 when no length is declared, so the size test passes and only
     * the Transfer-Encoding test can refuse. Example: a 21 MiB body against the 20 MiB cap gives
     * TOO_LARGE. No Content-Length with Transfer-Encoding chunked gives LENGTH_REQUIRED. Neither
     * header, as in a plain GET, gives ACCEPT.
     */
    private static Verdict withinLimit(HttpServletRequest request, long maxContentLength) {
        long contentLengthLong = request.getContentLengthLong();
        if (contentLengthLong > maxContentLength) {
            return Verdict.TOO_LARGE;
        }
        if (contentLengthLong < 0L && request.getHeader(HttpHeaders.TRANSFER_ENCODING) != null) {
            return Verdict.LENGTH_REQUIRED;
        }
        return Verdict.ACCEPT;
    }

    /**
     * Whether the request declares a {@code multipart/*} Content-Type, compared case-insensitively after leading
     * whitespace. Only the header is inspected; the body is not read.
     */
    public static boolean isMultipart(HttpServletRequest request) {
        // The value is null when the header is absent. regionMatches with ignoreCase true compares
        // only the first ten characters, so "Multipart/form-data; boundary=x" counts as multipart.
        String contentType = request.getContentType();
        return contentType != null &&
            contentType.stripLeading()
                .regionMatches(true, 0, MULTIPART_TYPE_PREFIX, 0, MULTIPART_TYPE_PREFIX.length());
    }

    /**
     * Each constant is handled by one case in doFilterInternal. A constant without a case there
     * would neither continue the chain nor set a status.
     */
    private enum Verdict {
        /** Within limit, or no limit is applicable. */
        ACCEPT,
        /** The request's media type does not fit the endpoint. */
        UNSUPPORTED_MEDIA_TYPE,
        /** A transfer-encoded body with no declared length, so no limit can be enforced. */
        LENGTH_REQUIRED,
        /** The declared length exceeds the applicable limit. */
        TOO_LARGE
    }

    /** How an upload endpoint carries its body. */
    sealed interface UploadEndpoint {
        /**
         * This shared accessor lets verdict and uploadEndpointFor match any entry without knowing
         * its kind; each record supplies it as a component.
         */
        RequestMatcher matcher();

        /**
         * Each path is turned into a path-pattern matcher once, when UPLOAD_ENDPOINTS is built. A
         * template variable such as {fileUuid} matches one path segment, and {segmentNumber:\\d+}
         * matches only digits.
         */
        private static RequestMatcher matcherFor(String path) {
            return PathPatternRequestMatcher.withDefaults().matcher(path);
        }

        /** A multipart upload accepted without a size limit. */
        record StreamedMultipart(RequestMatcher matcher) implements UploadEndpoint {
            StreamedMultipart(String path) {
                this(UploadEndpoint.matcherFor(path));
            }
        }

        /** An upload limited to {@code maxContentLength}, by default {@link #MAX_CONTENT_LENGTH}. */
        record SmallMultipart(RequestMatcher matcher, long maxContentLength) implements UploadEndpoint {
            /**
             * With the general cap as the default, these entries differ from unlisted paths mainly
             * in accepting multipart at all.
             */
            SmallMultipart(String path) {
                this(path, MAX_CONTENT_LENGTH);
            }

            SmallMultipart(String path, long maxContentLength) {
                this(UploadEndpoint.matcherFor(path), maxContentLength);
            }
        }

        /** A non-multipart body accepted without a size limit. */
        record RawUpload(RequestMatcher matcher) implements UploadEndpoint {
            RawUpload(String path) {
                this(UploadEndpoint.matcherFor(path));
            }
        }
    }
}
