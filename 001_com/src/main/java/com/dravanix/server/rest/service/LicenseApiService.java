/*
 * Exposes the installed license over REST and lets callers replace it. The read endpoints map the
 * license held by the license manager into a REST DTO through the inherited assembler. Both write
 * endpoints decode a license key and pass the bytes to the manager through switchLicense. The
 * root-only POST relies on the role check alone. POST /set is gated by an IP allowlist bean, a
 * per-address rate limiter and a configured password, and it records every outcome in the attempt
 * audit.
 */
package com.dravanix.server.rest.service;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.dto.rest.LicenseREST;
import com.dravanix.dto.rest.wrapper.LicenseAndPasswordRESTWrapper;
import com.dravanix.dto.rest.wrapper.LicenseRESTWrapper;
import com.dravanix.license.License;
import com.dravanix.license.LicenseException;
import com.dravanix.server.license.DeserializeLicense;
import com.dravanix.server.license.ILicenseManager;
import com.dravanix.server.license.LicenseUpdateAttemptAudit;
import com.dravanix.server.license.LicenseUpdateRateLimiter;
import com.dravanix.server.rest.ApiService;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Log4j2
@RequiredArgsConstructor
@Controller("licenseApiService")
@RequestMapping("/api/2/license")
public class LicenseApiService extends ApiService {

    private final LoadConfigService loadConfigService;
    private final ILicenseManager licenseManager;
    /**
     * Keyed by the caller's remote address in the /set handler, and consulted before the password,
     * so wrong-password requests also go through it.
     */
    private final LicenseUpdateRateLimiter licenseUpdateRateLimiter;
    private final LicenseUpdateAttemptAudit licenseUpdateAttemptAudit;

    @PreAuthorize("hasAnyAuthority('ROLE_UI_USER')")
    @ResponseBody
    @GetMapping
    public LicenseRESTWrapper getLicenseInfo() {
        License license = licenseManager.getLicense();
        LicenseREST licenseRest = getAssembler().map(license, LicenseREST.class);
        return new LicenseRESTWrapper(licenseRest);
    }

    /**
     * The customerId only feeds the authorization expression and the debug log, so the license
     * returned is the same one getLicenseInfo returns.
     */
    @PreAuthorize("@authz.checkParam(#customerId, 'accessLicensePermissionChecker')")
    @ResponseBody
    @GetMapping("/{customerId}")
    public LicenseRESTWrapper getLicenseInfoPublic(@PathVariable String customerId) {
        log.debug("License info for customerId '{}' requested", customerId);
        License license = licenseManager.getLicense();
        LicenseREST licenseRest = getAssembler().map(license, LicenseREST.class);
        return new LicenseRESTWrapper(licenseRest);
    }


    /**
     * A LicenseException from decoding or switching propagates out of this handler instead of
     * being turned into a response here.
     */
    @PreAuthorize("hasAnyAuthority('ROLE_ROOT')")
    @ResponseStatus(value = HttpStatus.OK)
    @PostMapping
    public void setLicense(@RequestBody String licenseKey) throws LicenseException {
        switchLicense(licenseKey);
    }

    /**
     * The checks run in a fixed order: the allowlist before the method runs, then the rate limit,
     * the password and the license switch. The first failing check ends the request, and only a
     * successful switch returns 200 with an empty body.
     */
    @PreAuthorize("@licenseUpdateIpAllowlist.isAllowed(#request)")
    @PostMapping("/set")
    public ResponseEntity<JSONObject> setLicense(@RequestBody LicenseAndPasswordRESTWrapper licenseAndPasswordRESTWrapper, HttpServletRequest request) {
        if (!licenseUpdateRateLimiter.tryAcquire(request.getRemoteAddr())) {
            licenseUpdateAttemptAudit.record(LicenseUpdateAttemptAudit.Outcome.RATE_LIMITED);
            return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS).build();
        }
        // A wrong password and a bad key get the identical 403 body, so the response does not
        // reveal which check failed, and only the audit outcome differs.
        if (!isPasswordValid(licenseAndPasswordRESTWrapper.password())) {
            licenseUpdateAttemptAudit.record(LicenseUpdateAttemptAudit.Outcome.REJECTED_PASSWORD);
            return licenseUpdateFailed();
        }
        try {
            switchLicense(licenseAndPasswordRESTWrapper.licenseKey());
        } catch (LicenseException | IllegalArgumentException e) {
            log.warn("License update failed: {}", e.getMessage());
            licenseUpdateAttemptAudit.record(LicenseUpdateAttemptAudit.Outcome.REJECTED_LICENSE);
            return licenseUpdateFailed();
        }
        licenseUpdateAttemptAudit.record(LicenseUpdateAttemptAudit.Outcome.ACCEPTED);
        return ResponseEntity.ok().build();
    }

    private static ResponseEntity<JSONObject> licenseUpdateFailed() {
        return ResponseEntity.status(HttpStatus.FORBIDDEN).body(new JSONObject().put("error", "License update failed."));
    }

    /**
     * MessageDigest.isEqual compares the UTF-8 bytes in time independent of where they first
     * differ. A blank configured password rejects every request, and a null submitted password is
     * rejected before its bytes are read.
     */
    private boolean isPasswordValid(String password) {
        String configuredPassword = loadConfigService.loadValueString("dravanix.license.update.password");
        return !configuredPassword.isBlank()
                && password != null
                && MessageDigest.isEqual(
                configuredPassword.getBytes(StandardCharsets.UTF_8),
                password.getBytes(StandardCharsets.UTF_8)
        );
    }

    /**
     * Both setLicense endpoints use this method, so the decoding and the flags passed to the
     * manager are the same on either route.
     */
    private void switchLicense(String licenseKey) throws LicenseException {
        byte[] licenseBytes = DeserializeLicense.decodeLicenseKey(licenseKey);
        licenseManager.switchLicense(licenseBytes, true, true);
    }
}
