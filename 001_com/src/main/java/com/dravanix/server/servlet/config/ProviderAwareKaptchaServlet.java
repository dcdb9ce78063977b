/*
 * Wraps the Kaptcha image servlet so that each GET first asks CaptchaVerificationService whether
 * Altcha is enabled. If it is, the request gets a 404; otherwise a session is ensured and the
 * image is drawn.
 */
package com.dravanix.server.servlet.config;

import com.dravanix.server.manager.captcha.CaptchaVerificationService;
import com.google.code.kaptcha.servlet.KaptchaServlet;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Serves the Kaptcha image only while Altcha is not enabled in the {@link CaptchaVerificationService}; otherwise
 * the endpoint answers with 404.
 */
class ProviderAwareKaptchaServlet extends KaptchaServlet {

    /**
     * Marked transient because HttpServlet is Serializable, which keeps the service out of the
     * servlet's serialized form.
     */
    private final transient CaptchaVerificationService captchaVerificationService;

    ProviderAwareKaptchaServlet(final CaptchaVerificationService captchaVerificationService) {
        this.captchaVerificationService = captchaVerificationService;
    }

    @Override
    public void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        // The check runs on every request, so switching provider takes effect without
        // re-registering the servlet. A 404 response creates no session.
        if (captchaVerificationService.isAltchaEnabled()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // Make sure a session exists to hold the generated captcha text
        request.getSession();
        super.doGet(request, response);
    }

}
