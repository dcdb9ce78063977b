/*
 * Accepts a REST request to replace the caller's SecuPass key material and answers with a status
 * code plus either the update result or an error code. Checks run in a fixed order, each able to
 * stop the request early. Missing fields give 400, a SecuPass change lock gives 403, and failed
 * identity proof gives 403. Only then does the update run, together with its audit entry.
 */
package com.dravanix.e2ee.domain.secupass.rest;

import com.dravanix.e2ee.domain.secupass.application.SecuPassChangeLock;
import com.dravanix.e2ee.domain.secupass.application.UpdateSecuPassXService;
import com.dravanix.model.IUser;
import com.dravanix.server.authentication.saml.RecentSamlAuthenticationChecker;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.service.ISecurityService;
import com.dravanix.user.domain.user.application.AuditAccountChanged;

import lombok.AllArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController("updateSecupassXApiService")
@RequestMapping("/api/2/secupassx")
@Log4j2
@AllArgsConstructor
public class UpdateSecupassXApiService  {

    private final UpdateSecuPassXService updateSecuPassXService;
    private final FindLoggedInUser findLoggedInUser;
    private final ISecurityService securityService;
    private final RecentSamlAuthenticationChecker recentSamlAuthenticationChecker;
    private final AuditAccountChanged auditAccountChanged;
    /**
     * Runs the SecuPass update and its {@link AuditAccountChanged} entry in one transaction.
     */
    private final TransactionTemplate transactionTemplate;
    /**
     * Consulted per logged-in user; a locked user gets a 403 even when the password or SAML proof
     * would pass.
     */
    private final SecuPassChangeLock secuPassChangeLock;

    /**
     * Requires the config.group.secupass authority before the body is read.
     */
    @PostMapping("/update-secupass")
    @PreAuthorize("hasAuthority('config.group.secupass')")
    public ResponseEntity<?> setSecupassService(@RequestBody UpdateSecuPassXInputREST updateSecuPassXInputREST) {
        var encryptedPrivateKeyV3 = updateSecuPassXInputREST.getEncryptedPrivateKeyV3();
        var encryptedPrivateKeyV2 = updateSecuPassXInputREST.getEncryptedPrivateKeyV2();
        var encryptedPrivateKeyV2Salt = updateSecuPassXInputREST.getEncryptedPrivateKeyV2Salt();
        var accountPassword = updateSecuPassXInputREST.getAccountPassword();

        var loggedInUser = findLoggedInUser.findLoggedInUser();
        // password-system users must always provide a password, saml-users not
        var needInputChecks = accountPassword == null && !loggedInUser.isSamlUser();

        // All three key fields are mandatory for every user type. A missing one returns 400 before
        // the lock or identity checks are reached.
        if (encryptedPrivateKeyV3 == null || encryptedPrivateKeyV2 == null || encryptedPrivateKeyV2Salt == null || needInputChecks) {
            return ResponseEntity.badRequest().body("required.parameter.missing");
        }

        // A locked SecuPass change is rejected before the identity is checked.
        if (secuPassChangeLock.isLockedFor(loggedInUser))
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body("secupass.change.locked");

        // Null means the identity proof passed; any other value is sent back as the 403 body.
        var missingFreshIdentityCode = missingFreshIdentityErrorCode(loggedInUser, accountPassword);
        if (missingFreshIdentityCode != null)
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(missingFreshIdentityCode);

        // The fold result becomes the transaction's return value. A runtime exception thrown by
        // the audit call rolls back the SecuPass update with it.
        return transactionTemplate.execute(status ->
                updateSecuPassXService.updateSecuPasses(encryptedPrivateKeyV3, encryptedPrivateKeyV2, encryptedPrivateKeyV2Salt).fold(
                        error -> ResponseEntity.badRequest().body(error.getReason().getErrorCode()),
                        x -> {
                            // Only the success branch is audited, keyed by the user's email; the
                            // error branch returns the service's error code as a 400.
                            var finalResponse = ResponseEntity.ok(x);
                            auditAccountChanged.secuPassChanged(loggedInUser.getEmail());
                            return finalResponse;
                        }
                ));
    }

    /**
     * The caller's proof of a fresh identity for changing the SecuPass: the current password
     * for password-system users, a recent SAML authentication for SAML users. Returns
     * the matching error code, or null when valid.
     */
    private String missingFreshIdentityErrorCode(IUser loggedInUser,
                                                 AccountPassword accountPassword) {
        // For SAML users any supplied accountPassword is ignored.
        if (loggedInUser.isSamlUser())
            return recentSamlAuthenticationChecker.isRecentlyAuthenticatedViaSaml()
                    ? null
                    : "saml.reauthentication.required";
        // accountPassword cannot be null here, because the earlier required-field check already
        // rejected password-system users without one.
        return securityService.checkValueMatchesCurrentPasswordOfUser(
                accountPassword.value(), loggedInUser.getUuid())
                ? null
                : "password.not.validated";
    }

}
