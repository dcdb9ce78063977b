/*
 * A link that a notification mail may carry: an absolute http or https URL. from checks a string
 * and answers the reference or, for a blank or malformed string, validation errors named "url".
 */
package com.dravanix.notification.domain.template.model;

import com.dravanix.domain.commons.model.ArgumentNameCode;
import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.domain.commons.model.ValidationErrorCode;

import io.vavr.control.Either;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;

public abstract sealed class HttpReference permits UrlReference {

    /**
     * "https://example.org/download/abc?x=1" succeeds; "", "example.org" and "ftp://example.org"
     * fail.
     */
    public static Either<ArgumentRelatedValidationErrors, HttpReference> from(String url) {
        if (StringUtils.isBlank(url)) {
            return Result.fail(ArgumentRelatedValidationErrors.from(Argument.URL, ValidationErrorCode.IS_EMPTY));
        }
        try {
            URI uri = new URI(url.trim());
            if (uri.getHost() == null || !("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))) {
                return Result.fail(ArgumentRelatedValidationErrors.from(Argument.URL, ValidationErrorCode.IS_NOT_VALID));
            }
            return Result.success(new UrlReference(uri));
        } catch (URISyntaxException e) {
            return Result.fail(ArgumentRelatedValidationErrors.from(Argument.URL, ValidationErrorCode.IS_NOT_VALID));
        }
    }

    private enum Argument implements ArgumentNameCode {
        URL;

        @Override
        public String getNameCode() {
            return "url";
        }
    }
}
