/*
 * Serves the REST endpoints under /api/2/disclaimer that read and accept the login disclaimer and
 * the download disclaimer. The two GET handlers return an empty DisclaimerDTO unless a disclaimer
 * hash exists and the current user has not yet accepted that hash. Only then do they fill in the
 * text, hash, type and language before mapping the DTO through the assembler into a wrapper.
 * Accepting the login disclaimer records the hash, language and client address through the license
 * service. Accepting the download disclaimer first resolves a delivery from the submitted mail
 * UUID through several fallbacks and checks the submitted hash against the expected one. Only then
 * does it attach the hash, time and address to that delivery.
 */
package com.dravanix.server.rest.service;

import com.dravanix.dto.DisclaimerDTO;
import com.dravanix.dto.rest.DisclaimerREST;
import com.dravanix.dto.rest.wrapper.DisclaimerRESTWrapper;
import com.dravanix.model.IDisclaimer;
import com.dravanix.model.IDisclaimerAcceptedDescriptor.DisclaimerType;
import com.dravanix.model.IUser;
import com.dravanix.model.rest.DRAVANIXDisclaimer;
import com.dravanix.model.rest.wrapper.DRAVANIXDisclaimerWrapper;
import com.dravanix.server.manager.disclaimer.IDisclaimerManager;
import com.dravanix.server.manager.user.FindUserByUsername;
import com.dravanix.server.manager.user.FindUserByUuid;
import com.dravanix.server.rest.ApiService;
import com.dravanix.server.rest.EmptyJsonResponse;
import com.dravanix.server.service.DeliveryNoCycleServiceImpl;
import com.dravanix.service.DeliveryReference;
import com.dravanix.service.FindLoggedInUserService;
import com.dravanix.service.IDeliveryService;
import com.dravanix.service.ILicenseService;
import com.dravanix.util.Assert;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller("disclaimerApiService")
@RequestMapping("/api/2/disclaimer")
public class DisclaimerApiService extends ApiService {

    @Autowired
    private ILicenseService licenseService;

    @Autowired
    private FindLoggedInUserService findLoggedInUserService;

    @Autowired
    private IDisclaimerManager disclaimerManager;

    @Autowired
    private IDeliveryService deliveryService;

    @Autowired
    private FindUserByUuid findUserByUuid;

    @Autowired
    private FindUserByUsername findUserByUsername;

    /**
     * Used only for the first, direct delivery lookup, whose AccessDeniedException is turned into
     * a fallback rather than a failure.
     */
    @Autowired
    private DeliveryNoCycleServiceImpl deliveryNoCycleService;

    @ResponseBody
    @GetMapping(produces = "application/json")
    @PreAuthorize("hasAuthority('ROLE_UI_USER')")
    public DRAVANIXDisclaimerWrapper getLoginDisclaimer() {
        final IUser user = findLoggedInUserService.findLoggedInUser();
        final String disclaimerHash = disclaimerManager.findLoginDisclaimerHashForUser(user);
        DisclaimerDTO dto = new DisclaimerDTO();

        // The acceptance lookup gets the user's language as well as the hash and type. An empty or
        // null hash skips the lookup and yields the empty DTO.
        if (disclaimerHash != null && !disclaimerHash.isEmpty() && !this.disclaimerManager
            .hasUserAcceptedDisclaimer(user, disclaimerHash, DisclaimerType.LOGIN_DISCLAIMER, user.getLanguage())) {
            final String disclaimerText = disclaimerManager.findLoginDisclaimer(user.getLanguage());
            dto = new DisclaimerDTO(user, disclaimerText, disclaimerHash, DisclaimerType.LOGIN_DISCLAIMER,
                user.getLanguage(), 0L);
        }
        final DisclaimerREST rest = this.getAssembler().map(dto, DisclaimerREST.class);
        final DisclaimerRESTWrapper wrapper = new DisclaimerRESTWrapper();
        wrapper.setDisclaimer(rest);
        return wrapper;
    }

    @ResponseBody
    @PreAuthorize("hasAuthority('ROLE_UI_USER')")
    @PostMapping(consumes = "application/json", produces = "application/json")
    public void acceptLoginDisclaimer(HttpServletRequest request,
        @RequestBody DisclaimerRESTWrapper disclaimerRESTWrapper) {
        final IUser user = findLoggedInUserService.findLoggedInUser();
        // This is the address of the direct peer as the servlet container reports it, which behind
        // a proxy is the proxy's address.
        final String remoteAddr = request.getRemoteAddr();

        // Only the hash and language of the mapped disclaimer are used. The type is always
        // LOGIN_DISCLAIMER, whatever the client sent.
        final IDisclaimer disclaimer = getAssembler().map(disclaimerRESTWrapper.getDisclaimer(), DisclaimerDTO.class);

        licenseService.acceptDisclaimer(disclaimer.getDisclaimerHash(), user, DisclaimerType.LOGIN_DISCLAIMER.getValue(),
            disclaimer.getLanguage(), remoteAddr);
    }

    @ResponseBody
    @PreAuthorize("hasAuthority('ROLE_ANONYMOUS')")
    @PostMapping(value = "/downloadDisclaimer")
    public ResponseEntity<Object> acceptDownloadDisclaimer(HttpServletRequest request,
        @RequestBody DRAVANIXDisclaimer downloadDisclaimer) {
        // Rejects a missing mail UUID before any delivery lookup is attempted.
        Assert.notNullOrEmpty(downloadDisclaimer.getMailUuid(), "MailUuid may not be null or empty");
        final DeliveryReference reference = this.findDeliveryForDisclaimer(downloadDisclaimer);
        Assert.notNull(reference, "No valid Delivery could be found for MailUuid ["
            + downloadDisclaimer.getMailUuid() + "]");


        // StringUtils.equals treats two nulls as equal, so the check also passes when there is no
        // expected hash and none is submitted.
        Assert.isTrue(StringUtils.equals(findExpectedDownloadDisclaimerHash(), downloadDisclaimer.getDisclaimerHash()),
            "Submitted disclaimer hash does not match the current download disclaimer");

        final String remoteAddr = request.getRemoteAddr();
        // The acceptance time is taken from the server clock, never from the request.
        final Date date = new Date();
        this.deliveryService.attachDisclaimerInformationToDelivery(reference.uuid(), date, remoteAddr,
            downloadDisclaimer.getDisclaimerHash());

        return new ResponseEntity<>(new EmptyJsonResponse(), HttpStatus.OK);
    }

    /**
     * Tries three sources in order: a delivery the caller may read directly, then a share reached
     * by the logged-in user, then a share for the recipient named in the request. Only the last
     * branch asserts a result. A null from the logged-in branch is rejected by the caller's own
     * notNull check.
     */
    private DeliveryReference findDeliveryForDisclaimer(DRAVANIXDisclaimer downloadDisclaimer) {
        final String mailUuid = downloadDisclaimer.getMailUuid();
        final DeliveryReference reference = this.findDeliveryByUuidIfOwned(mailUuid);
        if (reference != null) {
            return reference;
        }

        // Reached only when the direct lookup returned null, for example because access was
        // denied.
        if (findLoggedInUserService.findLoggedInUser() != null) {
            return deliveryService.findDeliveryFromShareByLoggedInUser(mailUuid);
        }

        final String recipientUuid = downloadDisclaimer.getRecipientUuid();
        // With no recipient UUID in the request, the share is looked up for the user named
        // "anonymoususer".
        final IUser user =
            recipientUuid == null ? findUserByUsername.findUserByUsername("anonymoususer") :
                this.findUserByUuid.findUserByUuid(recipientUuid);
        final DeliveryReference shareReference = this.deliveryService
            .findDeliveryByDeliveryShareUuidAndRecipient(mailUuid, user);

        Assert.notNull(shareReference, "No delivery could be found for MailUuid [" + mailUuid
            + "], which is not supported. Make sure to register the download beforehand");

        return shareReference;
    }

    /**
     * Catches only AccessDeniedException and returns null so the caller can try the share-based
     * lookups. Any other exception still propagates.
     */
    private DeliveryReference findDeliveryByUuidIfOwned(String mailUuid) {
        try {
            return this.deliveryNoCycleService.findDeliveryByUuid(mailUuid);
        } catch (AccessDeniedException e) {
            // User is just not allowed to access that delivery, keep going
            return null;
        }
    }

    @ResponseBody
    @GetMapping(value = "/downloadDisclaimer", produces = "application/json")
    @PreAuthorize("hasAuthority('ROLE_ANONYMOUS')")
    public DRAVANIXDisclaimerWrapper getDownloadDisclaimer() {
        // The user is null for an anonymous caller, so the hash, text and language below all fall
        // back to the defaults.
        final IUser user = findLoggedInUserService.findLoggedInUser();
        final String disclaimerHash = this.findExpectedDownloadDisclaimerHash();

        DisclaimerDTO dto = new DisclaimerDTO();

        // For an anonymous caller there is no acceptance check, so the disclaimer is returned
        // whenever a default hash exists.
        if (StringUtils.isNotEmpty(disclaimerHash) && (user == null || !this.disclaimerManager
            .hasUserAcceptedDisclaimer(user, disclaimerHash, DisclaimerType.DOWNLOAD_DISCLAIMER,
                user.getLanguage()))) {

            final String disclaimerText;
            if (user == null) {
                disclaimerText = disclaimerManager.findDownloadDisclaimerByDefaultLocale();
            } else {
                disclaimerText = disclaimerManager.findDownloadDisclaimer(user.getLanguage());
            }
            dto = new DisclaimerDTO(user, disclaimerText, disclaimerHash, DisclaimerType.DOWNLOAD_DISCLAIMER,
                user == null ? disclaimerManager.getDefaultDisclaimerLanguage() : user.getLanguage(), 0L);
        }

        final DisclaimerREST rest = this.getAssembler().map(dto, DisclaimerREST.class);
        final DisclaimerRESTWrapper wrapper = new DisclaimerRESTWrapper();
        wrapper.setDisclaimer(rest);
        return wrapper;
    }

    /**
     * Used both when showing and when accepting, so the hash a client submits must match the one
     * computed for the same login state it was shown under.
     */
    private String findExpectedDownloadDisclaimerHash() {
        final IUser user = findLoggedInUserService.findLoggedInUser();
        return user == null ?
            disclaimerManager.findDefaultDownloadDisclaimerHash() :
            disclaimerManager.findDownloadDisclaimerHashForUser(user);
    }

}
