/*
 * Turns exceptions raised in Spring MVC controllers into HTTP responses, layered on Spring's
 * ResponseEntityExceptionHandler. Standard MVC exceptions end in the overridden
 * handleExceptionInternal, which answers with status and headers only. Validation failures on REST
 * requests instead get a 400 carrying an ErrorREST built from the binding errors. Access-denied
 * exceptions are first audited, then answered with 401 or 403 for REST calls or rethrown
 * otherwise, and the two collaborators arrive through setter injection.
 */
package com.dravanix.server.rest.handler;

import com.dravanix.dto.rest.ErrorREST;
import com.dravanix.exception.ValidationException;
import com.dravanix.model.IUser;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.server.rest.RestUtil;
import com.dravanix.server.security.audit.AuditAccessDenied;
import com.dravanix.server.util.RequestUtil;
import com.dravanix.util.SecurityUtil;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.http.HttpServletRequest;

import lombok.extern.log4j.Log4j2;

import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.csrf.InvalidCsrfTokenException;
import org.springframework.security.web.csrf.MissingCsrfTokenException;
import org.springframework.stereotype.Component;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

/**
 * Supports exception handling in REST - in addition to default MVC
 */
@Component
@ControllerAdvice
@Log4j2
public class CustomResponseEntityExceptionHandler extends ResponseEntityExceptionHandler {

    /**
     * Used only for REST access denials, to choose between 401 and 403.
     */
    private FindLoggedInUser findLoggedInUser;

    /**
     * May be null; handleAccessDeniedException then skips auditing.
     */
    private AuditAccessDenied auditAccessDenied;

    /**
     * Casts to ServletWebRequest, so it assumes a servlet request; any other WebRequest type would
     * raise ClassCastException.
     */
    @SuppressWarnings("WeakerAccess")
    protected boolean isRequestingRestApi(WebRequest request) {
        return RestUtil.isRequestingRestApi(((ServletWebRequest)request).getRequest());
    }

    // Custom handler for any DEFAULT exception that is retrieved by default-handlers previously set
    // Always follows other exception handlers' flow
    @Override
    protected ResponseEntity<Object> handleExceptionInternal(@NonNull Exception ex,
                                                             Object body, @NonNull HttpHeaders headers, @NonNull HttpStatusCode statusCode, @NonNull WebRequest request) {
        // If status code is Internal Server Error, store the exception as the request's error exception
        if (statusCode.equals(HttpStatus.INTERNAL_SERVER_ERROR)){
            // Stored in request scope under the servlet error attribute, so later error processing
            // in the same request can still reach the exception even though the response carries
            // no body.
            request.setAttribute(RequestDispatcher.ERROR_EXCEPTION, ex, RequestAttributes.SCOPE_REQUEST);
        }

        // The body argument is never used: every response from this path has headers and status
        // only.
        return new ResponseEntity<>(headers, statusCode);
    }

    // Handles errors for validations
    @Override
    protected ResponseEntity<Object> handleMethodArgumentNotValid(@NonNull MethodArgumentNotValidException ex,
                                                                  @NonNull HttpHeaders headers, @NonNull HttpStatusCode status, @NonNull WebRequest request) {
        // For REST calls return validation errors
        BindingResult bindingResult = ex.getBindingResult();
        // Both conditions are needed; non-REST requests and binding results without errors fall
        // through to the default handling.
        if (isRequestingRestApi(request) && bindingResult.hasErrors()) {
            return createErrorResponseEntity(request, bindingResult);
        }

        return super.handleMethodArgumentNotValid(ex, headers, status, request);
    }

    /**
     * Produces a 400 whose ErrorREST holds the request URI and the collected validation errors.
     */
    private @NonNull ResponseEntity<Object> createErrorResponseEntity(WebRequest request, BindingResult bindingResult) {
        ValidationException e = createValidationException(bindingResult);
        String requestUri = retrieveRequestUri(request);
        ErrorREST rest = new ErrorREST(null, requestUri, e);
        return new ResponseEntity<>(rest, HttpStatus.BAD_REQUEST);
    }

    /**
     * Same servlet cast as isRequestingRestApi; getRequestURI gives the path without the query
     * string.
     */
    protected String retrieveRequestUri(WebRequest request) {
        return ((ServletWebRequest) request).getRequest().getRequestURI();
    }

    // Handles access-denied exceptions
    @SuppressWarnings("unused")
    @ExceptionHandler(value = AccessDeniedException.class)
    public final ResponseEntity<Object> handleAccessDeniedException(HttpServletRequest request,
                                                                    AccessDeniedException exception) {
        // Audit
        if (auditAccessDenied != null) {
            // Auditing runs before the REST check, so denials are recorded for non-REST requests
            // too.
            auditAccessDenied.recordDenial(request, exception);
        }
        if (RestUtil.isRestCall(request)) {
            // The current user is looked up only here, after the request is known to be a REST
            // call.
            HttpStatus status = determineResponseHttpStatus(findLoggedInUser.findLoggedInUser(), exception);
            String headers = RequestUtil.headersToLogString(request);
            log.debug("Access denied for REST request {}, returning status code '{}'.", headers, status, exception);

            return new ResponseEntity<>(status);
        }
        // For non-REST requests the exception is rethrown, leaving it to handling outside this
        // advice.
        throw exception;
    }

    /**
     * Helper method to determine HTTP status code to return,
     * 401 or 403 depending on if the request was authenticated yet or not.
     * @return 401 or 403, see above
     */
    public static HttpStatus determineResponseHttpStatus(IUser user, AccessDeniedException exception) {
        HttpStatus status;
        // Examples: no user gives 401; a logged-in user with a missing or invalid CSRF token also
        // gets 401; a logged-in user lacking permission gets 403.
        if (user == null || SecurityUtil.isAnonymousUser(user)
                || exception instanceof InvalidCsrfTokenException || exception instanceof MissingCsrfTokenException) {
            // No user logged in, or the CSRF token was invalid or missing
            status = HttpStatus.UNAUTHORIZED;
        } else {
            // Request is authenticated but wasn't authorized, i.e. permissions missing
            // => HTTP status 403 for forbidden
            status = HttpStatus.FORBIDDEN;
        }
        return status;
    }

    // Builds error messages based on a validation object
    private ValidationException createValidationException(BindingResult bindingResult) {
        // Each field error becomes an entry keyed by field name with its validation code, so a
        // failed @NotNull on email adds email with code NotNull.
        ValidationException e = new ValidationException("Failed validation on rest call for fields");
        for (FieldError fieldError : bindingResult.getFieldErrors()) {
            e.addFieldError(fieldError.getField(), fieldError.getCode());
        }
        // Class-level errors have no field, so the object name serves as the key; they are added
        // after all field errors.
        for (ObjectError objectError : bindingResult.getGlobalErrors()) {
            e.addFieldError(objectError.getObjectName(), objectError.getCode());
        }
        return e;
    }

    // Inject

    @SuppressWarnings("JavadocDeclaration")
    /** @param findLoggedInUser Required for getting logged in user. */
    @Autowired
    public void setFindLoggedInUser(FindLoggedInUser findLoggedInUser) {
        this.findLoggedInUser = findLoggedInUser;
    }

    @SuppressWarnings("JavadocDeclaration")
    /** @param auditAccessDenied Required for auditing access denied before proceeding */
    @Autowired
    public void setAuditAccessDenied(AuditAccessDenied auditAccessDenied) {
        // Called by Spring after construction, so both fields stay null until injection has
        // finished.
        this.auditAccessDenied = auditAccessDenied;
    }
}
