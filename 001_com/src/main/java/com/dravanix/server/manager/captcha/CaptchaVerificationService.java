/*
 * Checks captcha answers with whichever provider the configuration names, either Altcha or the
 * session-based Kaptcha, and records each result in CaptchaMetrics. Login checks compare against
 * an expected text that the caller supplies, while form checks use the request.
 */
package com.dravanix.server.manager.captcha;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.server.manager.captcha.altcha.AltchaCaptchaService;
import com.dravanix.server.util.RequestUtil;
import com.dravanix.util.Stages;

import jakarta.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Stateless apart from its injected services, so every check reads the provider setting again.
 */
@Service
@AllArgsConstructor
public class CaptchaVerificationService {

    // Fixed value accepted only in the testing stage; not controlled by configuration.
    private static final String TESTING_ALTCHA_BYPASS = "ALTCHATESTBYPASS";

    private final LoadConfigService loadConfigService;
    private final AltchaCaptchaService altchaCaptchaService;
    private final CaptchaMetrics captchaMetrics;

    /**
     * Only the exact value "altcha" selects Altcha. Any other value, or none at all, means
     * Kaptcha.
     */
    public boolean isAltchaEnabled() {
        return "altcha".equals(this.loadConfigService.loadValueString("dravanix.captcha.provider"));
    }

    private String configuredProvider() {
        return this.isAltchaEnabled() ? CaptchaMetrics.PROVIDER_ALTCHA : CaptchaMetrics.PROVIDER_KAPTCHA;
    }

    /**
     * Form checks take the Kaptcha answer from the request, whereas login checks compare against
     * text that the caller supplies.
     */
    public boolean validateFormCaptcha(HttpServletRequest request, String captchaValue) {
        return this.isAltchaEnabled() ? this.verifyAltcha(captchaValue) : this.validateKaptcha(request, captchaValue);
    }

    /**
     * A blank answer fails at once and is counted as "required" under the configured provider, not
     * as "failed".
     */
    public boolean validateLoginCaptcha(String captchaValue, String expectedKaptchaText) {
        if (StringUtils.isBlank(captchaValue)) {
            // A login that reaches here omitted the answer. Counted apart from a wrong one.
            this.captchaMetrics.recordRequired(this.configuredProvider());
            return false;
        }
        // Altcha checks its own payload, so the expected Kaptcha text is not used on this path.
        if (this.isAltchaEnabled()) {
            return this.verifyAltcha(captchaValue);
        }
        // Exact, case-sensitive comparison. A null expected text never matches a non-blank answer.
        return this.recordKaptchaAnswer(StringUtils.equals(captchaValue, expectedKaptchaText));
    }

    private boolean validateKaptcha(HttpServletRequest request, String captchaValue) {
        // The KAPTCHA path only evaluates when a session exists; the answer is counted either way.
        return this.recordKaptchaAnswer(request.getSession(false) != null && RequestUtil.validateKaptcha(request, captchaValue));
    }

    /**
     * @param solved Whether the answer passed. It is recorded and returned unchanged.
     */
    private boolean recordKaptchaAnswer(final boolean solved) {
        this.captchaMetrics.recordAnswer(CaptchaMetrics.PROVIDER_KAPTCHA, solved);
        return solved;
    }

    private boolean verifyAltcha(String captchaValue) {
        // The bypass works only in the testing stage and is counted apart from real solves.
        // Anywhere else the same value goes to the real check.
        if (Stages.isTesting() && TESTING_ALTCHA_BYPASS.equals(captchaValue)) {
            this.captchaMetrics.recordTestingBypass(CaptchaMetrics.PROVIDER_ALTCHA);
            return true;
        }
        // The Altcha service decides, and its result is counted as solved or failed before it is
        // returned.
        final boolean solved = this.altchaCaptchaService.verify(captchaValue);
        this.captchaMetrics.recordAnswer(CaptchaMetrics.PROVIDER_ALTCHA, solved);
        return solved;
    }
}
