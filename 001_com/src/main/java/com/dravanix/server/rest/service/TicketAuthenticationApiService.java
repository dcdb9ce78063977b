/*
 * A Spring MVC controller that lets a caller get an authenticated session for submitting one form.
 * The form is either one looked up by UUID, or the single submit-box form tied to an existing
 * submit ticket. Both GET handlers follow the same path. They load the form and refuse unsuitable
 * ones with 400, check the optional captcha parameter when the form asks for one, and have the
 * process manager create an authentication key. The security manager then authenticates the
 * current request with that key, and only on success is a CSRF token issued onto the response.
 * Collaborators are set once through setter injection and shared by all requests, so no
 * per-request state lives in fields.
 */
package com.dravanix.server.rest.service;

import com.dravanix.model.IUser;
import com.dravanix.model.transfer.ISubmitTicket;
import com.dravanix.server.manager.captcha.CaptchaVerificationService;
import com.dravanix.server.manager.process.IProcessManager;
import com.dravanix.server.manager.secuform.ISecuFormManager;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.server.manager.security.ISecurityManager;
import com.dravanix.server.manager.submit.ISubmitManager;
import com.dravanix.server.model.SecuForm;
import com.dravanix.server.rest.ApiService;
import com.dravanix.server.security.csrf.HttpMultiChannelCsrfTokenRepository;
import com.dravanix.util.SecurityUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;

import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller("ticketAuthenticationApiService")
@Log4j2
@RequestMapping("/api/2/ticket")
public class TicketAuthenticationApiService extends ApiService {

    /**
     * Key under which both handlers put human-readable status text in the response body, for
     * captcha failures and for the no-sender case.
     */
    public static final String AUTHENTICATION_KEY = "authenticationKey";

    /**
     * All seven collaborators are filled by the setters below, and every handler assumes they were
     * set before the first request.
     */
    private IProcessManager processManager;
    private ISecuFormManager secuFormManager;
    private ISecurityManager securityManager;
    private FindLoggedInUser findLoggedInUser;
    private ISubmitManager submitManager;
    private HttpMultiChannelCsrfTokenRepository httpMultiChannelCsrfTokenRepository;
    private CaptchaVerificationService captchaVerificationService;

    @Autowired
    public void setHttpMultiChannelCsrfTokenRepository(HttpMultiChannelCsrfTokenRepository httpMultiChannelCsrfTokenRepository) {
        this.httpMultiChannelCsrfTokenRepository = httpMultiChannelCsrfTokenRepository;
    }

    /**
     * The qualifier names select one specific bean when several beans implement the same manager
     * interface.
     */
    @Autowired
    public void setProcessManager(@Qualifier("processManager") IProcessManager processManager) {
        this.processManager = processManager;
    }

    @Autowired
    public void setSecuFormManager(@Qualifier("secuFormManager") ISecuFormManager secuFormManager) {
        this.secuFormManager = secuFormManager;
    }

    @Autowired
    public void setSecurityManager(@Qualifier("securityManager") ISecurityManager securityManager) {
        this.securityManager = securityManager;
    }

    @Autowired
    public void setSubmitManager(@Qualifier("submitManager") ISubmitManager submitManager) {
        this.submitManager = submitManager;
    }

    @Autowired
    public void setFindLoggedInUser(FindLoggedInUser findLoggedInUser) {
        this.findLoggedInUser = findLoggedInUser;
    }

    @Autowired
    public void setCaptchaVerificationService(CaptchaVerificationService captchaVerificationService) {
        this.captchaVerificationService = captchaVerificationService;
    }

    /**
     * Handles GET /api/2/ticket/{secuform}. Method security lets everyone in, so every access
     * decision is made in the body, in this order: unknown UUID gives 400; an inactive or template
     * form gives 400; a sender-restricted form gives 403 to a null or anonymous user; a wrong
     * captcha gives 400 with a message; and only a form with a sender gets a ticket.
     */
    @ResponseBody
    @GetMapping("/{secuform}")
    @PreAuthorize("permitAll")
    public ResponseEntity<Map<String, String>> createAuthenticationTicketForSecuFormUser(@PathVariable("secuform") String formIdentifier, @RequestParam(required = false) String kaptcha, HttpServletRequest request, HttpServletResponse response) {
        SecuForm secuForm = (SecuForm) secuFormManager.getSecuFormByUuid(formIdentifier);
        if (secuForm == null) {
            log.error("Can not find secuform identifier '{}'", formIdentifier);
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        } else if (!secuForm.isActive() || secuForm.isSubmitBoxTemplate()) {
            log.warn("Rejected authentication ticket request for inactive or template SecuForm '{}'", formIdentifier);
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        } else {
            // The sender restriction is checked before the captcha, so an anonymous caller on a
            // restricted form gets 403 whatever kaptcha value was sent.
            IUser loggedInUser = findLoggedInUser.findLoggedInUser();
            if (secuForm.isOnlyAuthenticatedSender() && (loggedInUser == null || SecurityUtil.isAnonymousUser(loggedInUser))) {
                return new ResponseEntity<>(HttpStatus.FORBIDDEN);
            }

            // kaptcha is optional in the URL, so when the form has a captcha the verification
            // service receives whatever was sent, including null.
            if (secuForm.isHasCaptcha() && !captchaVerificationService.validateFormCaptcha(request, kaptcha)) {
                return new ResponseEntity<>(Map.of(AUTHENTICATION_KEY, "Captcha is not correct"), HttpStatus.BAD_REQUEST);
            }

            // Without a sender the caller still gets 200, but with the message under
            // AUTHENTICATION_KEY and with no authentication and no CSRF token.
            if (secuForm.getSender() != null) {
                // The key goes straight to the security manager and is never returned, so a
                // successful response has an empty body.
                String authenticationKey = processManager.createSecuFormSubmissionAuthenticationTicket(secuForm);
                if (securityManager.authenticateByAuthenticationKey(authenticationKey, request)) {
                    // The token is issued only after authentication succeeded, so it is written
                    // for the request in its authenticated state.
                    httpMultiChannelCsrfTokenRepository.issueToken(request, response);
                    return new ResponseEntity<>(HttpStatus.OK);
                } else {
                    // A key that fails to authenticate is raised as an exception rather than
                    // returned as a status, so the client's response depends on the application's
                    // exception handling.
                    throw new IllegalArgumentException("Authentication failure");
                }
            } else {
                return new ResponseEntity<>(Map.of(AUTHENTICATION_KEY, "Ticket can not be created"), HttpStatus.OK);
            }
        }
    }

    /**
     * Handles GET /api/2/ticket/submitbox/{processId} and authenticates the request as the sender
     * recorded on that submit ticket, using the shared submit-box form. The captcha is checked
     * before the ticket lookup, so the ticket's 400 answers are reached only after the captcha
     * passed. One transaction holds the ticket, so its lazily loaded box and sender can be read.
     */
    @ResponseBody
    @GetMapping("/submitbox/{processId}")
    @PreAuthorize("permitAll")
    @Transactional
    public ResponseEntity<Map<String, String>> createAuthenticationTicketFromSubmitTicket(@PathVariable String processId, @RequestParam(required = false) String kaptcha, HttpServletRequest request, HttpServletResponse response) {
        SecuForm submitBoxSecuForm = (SecuForm) secuFormManager.getSubmitBoxSecuForm();
        if (submitBoxSecuForm == null) {
            log.error("Can not find submitbox secuform");
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }

        if (submitBoxSecuForm.isHasCaptcha() && !captchaVerificationService.validateFormCaptcha(request, kaptcha)) {
            return new ResponseEntity<>(Map.of(AUTHENTICATION_KEY, "Captcha is not correct"), HttpStatus.BAD_REQUEST);
        }

        // processId is used as the submit ticket's UUID.
        ISubmitTicket submitTicket = submitManager.findSubmitTicketByUuid(processId);
        // Ticket must be open and associated SubmitBox must not be disabled.
        if (submitTicket == null || submitManager.isSubmitTicketFinishedOrClosed(submitTicket)
                || submitTicket.getSubmitBox() == null || !submitTicket.getSubmitBox().isEnabled()) {
            log.warn("Rejected authentication ticket request for closed or disabled SubmitTicket '{}'", processId);
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }

        IUser submitTicketSender = (IUser) submitTicket.getSender();
        // Accounts protected from impersonation must not be logged in through the sender ticket.
        if (SecurityUtil.isProtectedFromImpersonation(submitTicketSender)) {
            log.warn("Rejected authentication ticket request for SubmitTicket '{}' of a protected account", processId);
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }

        // The key is built from the ticket's sender, the submit-box form and the ticket UUID, so
        // the session that results is the sender's, not one tied to who called.
        String authenticationKey = processManager.createSubmitBoxSubmissionAuthenticationTicket(submitTicketSender, submitBoxSecuForm, submitTicket.getUuid());
        if (securityManager.authenticateByAuthenticationKey(authenticationKey, request)) {
            httpMultiChannelCsrfTokenRepository.issueToken(request, response);
            return new ResponseEntity<>(HttpStatus.OK);
        } else {
            throw new IllegalArgumentException("Authentication failure");
        }
    }

}
