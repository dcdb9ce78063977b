/*
 * Serves ALTCHA challenges to callers holding ROLE_ANONYMOUS at GET /api/2/captcha/challenge.
 * AltchaCaptchaService produces the challenge JSON, which is returned unchanged. CaptchaMetrics
 * counts an issued challenge only when CaptchaVerificationService reports ALTCHA as enabled.
 */
package com.dravanix.server.rest.service;

import com.dravanix.server.manager.captcha.CaptchaMetrics;
import com.dravanix.server.manager.captcha.CaptchaVerificationService;
import com.dravanix.server.manager.captcha.altcha.AltchaCaptchaService;
import com.dravanix.server.rest.ApiService;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.CacheControl;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController("captchaApiService")
@AllArgsConstructor(onConstructor = @__(@Autowired))
@RequestMapping("/api/2/captcha")
public class CaptchaApiService extends ApiService {
    private final AltchaCaptchaService altchaCaptchaService;
    private final CaptchaVerificationService captchaVerificationService;
    private final CaptchaMetrics captchaMetrics;

    @PreAuthorize("hasAuthority('ROLE_ANONYMOUS')")
    @GetMapping(value = "/challenge", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> createAltchaChallenge() {
        // The challenge is built even when ALTCHA is disabled; the enabled flag only decides
        // whether the metric is recorded.
        String challengeJson = altchaCaptchaService.createChallengeJson();
        if (captchaVerificationService.isAltchaEnabled()) {
            captchaMetrics.recordChallengeIssued("altcha");
        }
        // no-store keeps browsers and proxies from caching the response, so every call hands out
        // the challenge generated for it.
        return ResponseEntity.ok()
                .cacheControl(CacheControl.noStore())
                .contentType(MediaType.APPLICATION_JSON)
                .body(challengeJson);
    }
}
