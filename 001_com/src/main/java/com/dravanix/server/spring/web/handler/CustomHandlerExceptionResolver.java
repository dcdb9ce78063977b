/*
 * Turns an exception thrown while Spring handles a request into a logged incident and an error
 * response. A random UUID ties the log lines to what the caller sees. doResolveException passes
 * every exception to resolve, which first swaps Spring's upload-size exception for a domain one
 * carrying both sizes, then picks a log level, then calls handleException. handleException splits
 * REST calls from browser calls: REST calls get a 400 status with a wrapped error body chosen by
 * Accept-header negotiation over the injected converters. Browser calls are redirected to a
 * message page.
 */
package com.dravanix.server.spring.web.handler;

import com.dravanix.dto.rest.ErrorREST;
import com.dravanix.dto.rest.wrapper.ErrorRESTWrapper;
import com.dravanix.exception.RecipientNotAllowedException;
import com.dravanix.exception.UserNotFoundException;
import com.dravanix.exception.transfer.TransferQuotaExceededException;
import com.dravanix.secumails.domain.delivery.model.DeliveryAccessDeniedException;
import com.dravanix.server.manager.report.ReportBuildBusyException;
import com.dravanix.server.rest.RestUtil;
import com.dravanix.server.util.RequestUtil;
import com.dravanix.util.ExceptionUtil;
import com.dravanix.util.HeaderUtil;
import com.dravanix.webui.controller.MessageController;
import com.dravanix.webui.util.RedirectUtil;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.http.server.ServletServerHttpResponse;
import org.springframework.util.MimeTypeUtils;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.multipart.MaxUploadSizeExceededException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.AbstractHandlerExceptionResolver;

/**
 * This is an additional JEE flow for exception handling. It integrates with the error handling by creating
 * an internal exception log message and sending an error response.
 *
 */
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@RequiredArgsConstructor
@Log4j2
public class CustomHandlerExceptionResolver extends AbstractHandlerExceptionResolver {

    /**
     * Cap passed to StringUtils.abbreviate, ellipsis included: a 250-character message becomes its
     * first 97 characters plus "...".
     */
    private static final int MAXIMUM_ERROR_OUTPUT_LENGTH = 100;

    /**
     * Two-digit year and 24-hour clock; applied to the system-default-zone time in
     * handleWebUiException.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yy-MM-dd HH:mm:ss");

    /**
     * Tried in array order, and the first converter that can write the body wins, so the order of
     * this array decides the response format.
     */
    private final HttpMessageConverter<?>[] messageConverters;

    /**
     * Writes the given return value to the given web request. Delegates to {@link HttpMessageConverter} instances to
     * create the response.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void handleResponseBody(Object returnValue, ServletWebRequest webRequest)
        throws ServletException, IOException {

        // ServletServerHttpResponse below wraps this response, so a request without one cannot be
        // answered.
        if (webRequest.getResponse() == null) {
            throw new IllegalArgumentException("Web request must have non-null response!");
        }
        ServletServerHttpRequest inputMessage = new ServletServerHttpRequest(webRequest.getRequest());

        List<MediaType> acceptedMediaTypes = inputMessage.getHeaders().getAccept();
        if (acceptedMediaTypes.isEmpty()) {
            acceptedMediaTypes = Collections.singletonList(MediaType.ALL);
        }

        MimeTypeUtils.sortBySpecificity(acceptedMediaTypes);

        // try-with-resources closes the output message after the write returns or after the
        // exception below is thrown.
        try (ServletServerHttpResponse outputMessage = new ServletServerHttpResponse(webRequest.getResponse())) {
            Class<Object> returnValueClass = (Class<Object>) returnValue.getClass();
            List<MediaType> producibleMediaTypes = new LinkedList<>();

            if (messageConverters != null) {
                // Converters form the outer loop and accepted types the inner one, so an earlier
                // converter that can write any accepted type beats a later converter matching a
                // type the client listed first.
                for (HttpMessageConverter messageConverter : messageConverters) {
                    // Collected only to fill the exception when nothing matches.
                    producibleMediaTypes.addAll(messageConverter.getSupportedMediaTypes());
                    for (MediaType acceptableMediaType : acceptedMediaTypes) {
                        if (messageConverter.canWrite(returnValueClass, acceptableMediaType)) {
                            messageConverter.write(returnValue, acceptableMediaType, outputMessage);
                            return;
                        }
                    }
                }
            }

            // Reached only when no converter could write the value; resolve catches it and
            // rethrows it as IllegalStateException.
            throw new HttpMediaTypeNotAcceptableException(producibleMediaTypes);
        }
    }

    /**
     * Resolves exception as Servlet API model.
     */
    private ModelAndView resolve(HttpServletRequest request, HttpServletResponse response, Exception exception) {
        if (exception instanceof MaxUploadSizeExceededException) {
            // Stays -1 when the cause is neither commons-fileupload size exception, so the domain
            // exception then carries no real size.
            long actualSize = -1;

            MaxUploadSizeExceededException cause = (MaxUploadSizeExceededException) exception;
            Throwable rootException = cause.getCause();
            if (rootException instanceof FileUploadBase.SizeLimitExceededException) {
                actualSize = ((FileUploadBase.SizeLimitExceededException) rootException).getActualSize();
            } else if (rootException instanceof FileUploadBase.FileSizeLimitExceededException) {
                actualSize = ((FileUploadBase.FileSizeLimitExceededException) rootException).getActualSize();
            } else {
                log.warn("Can not determine root exception for {} [From type {}]",
                    MaxUploadSizeExceededException.class.getName(), ClassUtils.getName(rootException));
            }

            // From here on the replacement is what gets logged and answered, so the REST body and
            // browser message are built from the domain exception.
            exception = new com.dravanix.exception.transfer.MaxUploadSizeExceededException(cause.getMessage(),
                cause.getMaxUploadSize(), actualSize);
            
            log.warn("Upload rejected: max upload size {} bytes exceeded (actual size {} bytes)",
                cause.getMaxUploadSize(), actualSize);
        }

        try {

            // The same UUID goes into every log line and into the response, so an error reported
            // by a user can be found in the log.
            String uuid = UUID.randomUUID().toString();

            // expected user-caused errors, not worthy of ERROR-level log
            if (exception instanceof UserNotFoundException) {
                // Message logged at DEBUG only. For rejected recipients, only the class name is
                // logged, not the message.
                log.debug("User not found during web request: {}. {}", uuid, exception.getMessage());
            } else if (exception instanceof RecipientNotAllowedException) {
                log.info("Recipients rejected by policy during web request: {}. {}",
                    uuid, exception.getClass().getSimpleName());
            }
            // expected operational conditions, not worthy of ERROR-level log
            else if (shouldLogAsError(exception)) {
                // Three placeholders take four arguments; Log4j2 treats the trailing exception as
                // the throwable and prints its stack trace.
                log.error("Error occurred during web request: {} [{}] {}",
                    uuid, exception.getClass().getSimpleName(), RequestUtil.requestToCompactLogString(request), exception);

                // The full request string is built only when DEBUG is on.
                if (log.isDebugEnabled()) {
                    log.debug("Full request details for error {}: {}", uuid, RequestUtil.requestToLogString(request, true));
                }
            }

            // Every exception reaches this call, including those not logged at ERROR, so each one
            // gets a response.
            handleException(request, response, exception, uuid);
        } catch (Exception e2) {
            // Any failure while answering leaves this resolver as IllegalStateException, including
            // a failed content negotiation.
            throw new IllegalStateException("Error creating stacktrace", e2);
        }

        // An empty ModelAndView tells Spring the exception is handled and the response is already
        // written, so no view is rendered.
        return new ModelAndView();
    }

    /**
     * Returns {@code true} for exceptions that represent genuine server errors and should be logged at ERROR level.
     * Returns {@code false} for expected operational conditions (for example report generation guard busy).
     */
    private static boolean shouldLogAsError(Exception exception) {
        // report generation guard busy is an expected condition
        if (exception instanceof ReportBuildBusyException) {
            return false;
        }
        // quota exceeded is a user-facing condition, not a server fault
        if (exception instanceof TransferQuotaExceededException) {
            return false;
        }
        // denied delivery access is an expected condition, not a server fault
        return !(exception instanceof DeliveryAccessDeniedException);
    }


    /**
     * Handles an exception that occurred during a web request
     */
    public void handleException(HttpServletRequest request, HttpServletResponse response, Exception exception,
        String errorUUID) throws ServletException, IOException {
        // Runs before either branch, with the same UUID that was logged in resolve.
        ExceptionUtil.replaceStacktrace(exception, errorUUID);

        if (RestUtil.isRestCall(request)) {
            handleRESTException(request, response, exception, errorUUID);
        } else {
            handleWebUiException(request, response, exception, errorUUID);
        }
    }

    /**
     * Handles an exception that occurred during a REST API call
     */
    private void handleRESTException(HttpServletRequest request, HttpServletResponse response, Exception exception,
        String errorUUID) throws ServletException, IOException {
        // Once committed, the status and headers can no longer change, so nothing is written.
        if (response.isCommitted()) {
            log.info("Response already committed, cannot write error response for {}", errorUUID);
            return;
        }

        // Every REST error gets 400, whatever the exception type, an exceeded upload size
        // included.
        HttpStatus httpStatus = HttpStatus.BAD_REQUEST;
        response.setStatus(httpStatus.value());

        ErrorREST errorREST = new ErrorREST(errorUUID, request.getRequestURI(), exception);
        ErrorRESTWrapper wrapper = new ErrorRESTWrapper(errorREST);

        // The wrapper, not ErrorREST itself, is the value the converters must be able to write.
        handleResponseBody(wrapper, new ServletWebRequest(request, response));
        // The URI comes from the client, so it is sanitized before it is logged.
        log.debug("Setting error code '{}' for REST API call '{}'", httpStatus.value(),
            HeaderUtil.sanitizeForLog(request.getRequestURI()));
    }

    /**
     * Handles an exception that occurred during a WebUI call
     */
    private void handleWebUiException(HttpServletRequest request, HttpServletResponse response, Exception exception,
        String errorUUID) {
        String timestamp = DATE_FORMAT.format(LocalDateTime.now(ZoneId.systemDefault()));
        // Builds "<uuid>: <message up to 100 chars>"; a null message leaves only the UUID and a
        // colon.
        String errorMessage = errorUUID + ": ";
        if (exception.getMessage() != null) {
            errorMessage += StringUtils.abbreviate(exception.getMessage(), MAXIMUM_ERROR_OUTPUT_LENGTH);
        }

        // The message is built first so the log line below can use it, but nothing is sent on a
        // committed response.
        if (response.isCommitted()) {
            log.info("Response already committed, cannot redirect to error message for {}", errorUUID);
            return;
        }

        // A busy report build gets a dedicated message page without timestamp or error text, and
        // the same return path is used for both.
        if (exception instanceof ReportBuildBusyException) {
            log.info("Report build rejected, guard is busy: {}", errorMessage);
            RedirectUtil.redirectToMessagePage(request, response,
                MessageController.Message.REPORT_GENERATION_BUSY, "/secumails/inbox");
            return;
        }

        log.debug("Redirecting request for non REST API call to error message.");
        // Timestamp and message travel as arguments for the generic error page.
        RedirectUtil.redirectToMessagePage(request, response,
            MessageController.Message.EXCEPTION_OCCURRED, "/secumails/inbox", List.of(timestamp, errorMessage));
    }

    @Override
    protected ModelAndView doResolveException(HttpServletRequest request, HttpServletResponse response, Object handler,
        Exception ex) {
        // resolve never returns null, so Spring asks no later resolver about an exception this one
        // accepted.
        return resolve(request, response, ex);
    }


}
