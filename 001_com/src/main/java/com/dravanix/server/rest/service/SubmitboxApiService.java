/*
 * Serves the submitbox REST endpoints: reading and changing the logged-in user's own submitbox,
 * looking up a submitbox publicly by name, and creating submit tickets both for a logged-in user
 * and for anonymous visitors. Authenticated calls resolve the current user and always work on that
 * user's default submitbox. Anonymous calls locate a box by name or UUID and only ever return the
 * reduced field set built by toAnonymousResponse. Ticket creation runs the bound validator, then
 * for anonymous calls an optional captcha, then Bucket4j token buckets kept through one shared
 * proxy manager whose string keys are separated by prefixes. Rejected ticket calls come back as a
 * wrapper holding an ErrorREST, with the HTTP status set directly on the servlet response.
 */
package com.dravanix.server.rest.service;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.dto.SubmitBoxDTO;
import com.dravanix.dto.rest.ErrorREST;
import com.dravanix.dto.rest.SubmitTicketProcessREST;
import com.dravanix.dto.rest.SubmitboxREST;
import com.dravanix.dto.rest.SubmitboxSettingsREST;
import com.dravanix.dto.rest.wrapper.SubmitTicketProcessRESTWrapper;
import com.dravanix.dto.rest.wrapper.SubmitboxRESTWrapper;
import com.dravanix.exception.SubmitboxNameAlreadyExistsException;
import com.dravanix.exception.SubmitboxNameNotAllowedException;
import com.dravanix.model.ISubmitBox;
import com.dravanix.model.IUser;
import com.dravanix.model.rest.DRAVANIXSubmitTicketProcess;
import com.dravanix.model.rest.wrapper.DRAVANIXSubmitBoxWrapper;
import com.dravanix.model.rest.wrapper.DRAVANIXSubmitTicketProcessWrapper;
import com.dravanix.model.transfer.ISubmitTicket;
import com.dravanix.server.manager.captcha.CaptchaVerificationService;
import com.dravanix.server.manager.process.IProcessManager;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.server.manager.submit.ISubmitManager;
import com.dravanix.server.rest.ApiService;
import com.dravanix.server.rest.validator.submitbox.SubmitTicketProcessValidator;
import com.dravanix.server.util.ClientNetworkBucketKey;
import com.dravanix.util.Assert;

import io.github.bucket4j.Bucket;
import io.github.bucket4j.BucketConfiguration;
import io.github.bucket4j.distributed.proxy.ProxyManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.validation.Validator;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * This is the Submitbox controller
 */
@RestController
@RequestMapping("/api/2/submitbox")
public class SubmitboxApiService extends ApiService {

    /**
     * RequestMapping for creating a SubmitTicketProcess for the logged in user
     */
    private static final String SUBMITBOX_TICKET_PROCESS = "/ticketProcess";

    /**
     * Assertion for no user found
     */
    private static final String ASSERTION_NO_LOGGED_IN_USER = "No logged In user found";

    /**
     * Assertion for Edit not allowed
     */
    private static final String ASSERTION_NOT_ALLOWED_TO_EDIT = "Edit Submitbox settings is not allowed";

    /**
     * ErrKey for a submitbox was not found.
     */
    private static final String SUBMITBOX_NOT_FOUND_ERROR = "submitbox.notFound";

    /**
     * Prefix of the anonymous ticket rate-limiting bucket (keyed by submitbox UUID). Different prefixes keep the
     * anonymous buckets separate from the authenticated ones.
     */
    private static final String ANONYMOUS_TICKET_BUCKET_PREFIX = "anonymous:";

    /**
     * Prefix of the anonymous ticket rate-limiting bucket keyed by the client network address. This second-level
     * limit prevents a single client from rotating across many submitbox UUIDs.
     */
    private static final String ANONYMOUS_TICKET_CLIENT_BUCKET_PREFIX = "anonymous-client:";

    /**
     * The submit manager
     */
    private ISubmitManager submitManager;

    /**
     * The process manager
     */
    private IProcessManager processManager;

    /**
     * The user finder
     */
    private FindLoggedInUser findLoggedInUser;

    /**
     * Config Manager
     */
    private IConfigManager configManager;

    /**
     * The SubmitTicketProcessValidator Service
     */
    private SubmitTicketProcessValidator submitTicketProcessValidator;

    /**
     * Load Config Service
     */
    private LoadConfigService loadConfigService;

    /**
     * Hazelcast proxy manager for rate-limit bucket storage
     */
    private ProxyManager<String> hazelcastProxyManager;

    /**
     * Rate-limit configuration supplier for SubmitTicketProcess calls
     */
    private Supplier<BucketConfiguration> submitboxTicketProcessRateLimitingConfiguration;

    /**
     * Rate-limit configuration supplier for anonymous (login-free) ticket creation via a submitbox UUID, keyed by
     * submitbox UUID (primary abuse signal).
     */
    private Supplier<BucketConfiguration> submitboxAnonymousTicketRateLimitingConfiguration;

    /**
     * Rate-limit configuration supplier for anonymous ticket creation keyed by the client network address (secondary
     * abuse signal that prevents UUID rotation).
     */
    private Supplier<BucketConfiguration> submitboxAnonymousTicketClientRateLimitingConfiguration;

    /**
     * Service for verifying the form captcha on anonymous ticket creation.
     */
    private CaptchaVerificationService captchaVerificationService;

    /**
     * Returns true if submitbox is globally disabled.
     *
     * @return true if submitbox is globally disabled
     */
    protected boolean isSubmitBoxGlobalDisabled() {
        // Read from configuration on every call rather than held in a field, so each request sees
        // the currently loaded value.
        return loadConfigService.loadValueBooleanPrimitive("dravanix.submitBox.disable.global");
    }

    /**
     * Returns true if the captcha check is enabled for anonymous ticket creation via a submitbox.
     *
     * @return true if the submitbox ticket captcha is enabled
     */
    protected boolean isSubmitBoxTicketCaptchaEnabled() {
        // When this returns false, createSubmitTicket skips the captcha check entirely and never
        // calls the verification service.
        return loadConfigService.loadValueBooleanPrimitive("dravanix.submitBox.ticket.captcha.enabled");
    }

    /**
     * Returns true if submitbox URLs carry a random part after the submitbox name.
     *
     * @return true if submitbox URLs are randomized
     */
    protected boolean isSubmitBoxRandomizeUrls() {
        // Consulted twice by getSubmitBox: once to split the path variable and once to compare the
        // random part.
        return loadConfigService.loadValueBooleanPrimitive("dravanix.submitBox.randomizeUrls");
    }

    /**
     * Sets the LoadConfigService
     *
     * @param loadConfigService service to read config settings.
     */
    @Autowired
    public void setLoadConfigService(final LoadConfigService loadConfigService) {
        this.loadConfigService = loadConfigService;
    }

    /**
     * Returns the logged-in user's default submitbox mapped in full by the assembler, unlike the
     * public lookup below. It is paired with the allowchange flag, which the client reads to
     * decide whether changeSubmitbox may be used.
     */
    @GetMapping(produces = "application/json")
    @PreAuthorize("hasAuthority('ROLE_UI_USER')")
    public DRAVANIXSubmitBoxWrapper checkActive() {
        IUser user = findLoggedInUser.findLoggedInUser();
        Assert.notNull(user, ASSERTION_NO_LOGGED_IN_USER);
        ISubmitBox defaultSubmitBox = user.getDefaultSubmitBox();
        Boolean allowChange = configManager.findValueBoolean("dravanix.submitbox.allowchange.enabled");
        var rest = getAssembler().map(defaultSubmitBox, SubmitboxREST.class);
        return new SubmitboxRESTWrapper(rest, new com.dravanix.dto.rest.SubmitboxSettingsREST(allowChange));
    }

    /**
     * Returns the SubmitBox for the given SubmitBox name, if exist.
     *
     * @param submitBoxName the SubmitBox name, followed by the random part when URLs are randomized
     * @return the SubmitBox or ERROR Wrapper
     */
    @GetMapping("/{submitBoxName}")
    @PreAuthorize("permitAll")
    public DRAVANIXSubmitBoxWrapper getSubmitBox(@PathVariable String submitBoxName) {
        // Stays null when URLs are not randomized, and the comparison below is skipped in that
        // case.
        String randomUrlPart = null;
        if(isSubmitBoxRandomizeUrls()) {
            try {
                // parse name without random part
                randomUrlPart = submitBoxName.substring(submitBoxName.length() - 8);
                submitBoxName = submitBoxName.substring(0, submitBoxName.length() - 9);
            } catch (IndexOutOfBoundsException e) {
                throw new IllegalArgumentException(SUBMITBOX_NOT_FOUND_ERROR);
            }
        }
        // The name used here has already had the random suffix removed when randomization is on.
        ISubmitBox submitBox = submitManager.findSubmitBoxAndCheckRoleByName(submitBoxName);
        Assert.notNull(submitBox, SUBMITBOX_NOT_FOUND_ERROR);
        if (isSubmitBoxRandomizeUrls()) {
            // compare the stored random part with the one from the URL
            Assert.isTrue(StringUtils.equals(submitBox.getRandomUrlPart(), randomUrlPart), SUBMITBOX_NOT_FOUND_ERROR);
        }
        // This endpoint is open to everyone, so it uses the reduced hand-built mapping instead of
        // the assembler used by the authenticated endpoints.
        SubmitboxREST submitboxREST = toAnonymousResponse(submitBox);
        // The global switch only overrides the enabled flag in this response; the stored submitbox
        // is not changed.
        if (isSubmitBoxGlobalDisabled()) {
            submitboxREST.setEnabled(false);
        }
        SubmitboxRESTWrapper wrapper = new SubmitboxRESTWrapper();
        wrapper.setSubmitbox(submitboxREST);
        // The submitbox data is still returned when it is not usable, and the error is attached
        // alongside it in the same wrapper.
        var reasons = submitManager.checkSubmitBoxIsUsable(submitBox);
        if (!reasons.isEmpty()) {
            ErrorREST errorREST = new ErrorREST();
            errorREST.setError("submitbox.not.usable");
            // The reasons are joined with commas, so ["a", "b"] becomes "a,b". The reduce result
            // is only read inside the non-empty branch, so the Optional always has a value there.
            errorREST.setMetadata(Map.of("reasons", reasons.stream()
                    .reduce((s, s2) -> s.concat(",").concat(s2)).get()));
            wrapper.setError(errorREST);
        }
        return wrapper;
    }

    /**
     * Maps a {@link ISubmitBox} to the reduced REST response used for unauthenticated requests. Only the fields needed
     * by the anonymous ticket form are included; internal attributes are not exposed.
     *
     * @param submitBox the submitbox to map
     * @return the reduced REST representation
     */
    private static SubmitboxREST toAnonymousResponse(final ISubmitBox submitBox) {
        // Copies only uuid, title, description, welcome message, name and enabled. Any other
        // attribute of the submitbox stays out of public responses, and a new field must be added
        // here explicitly to become visible.
        SubmitboxREST anonymousResponse = new SubmitboxREST();
        anonymousResponse.setUuid(submitBox.getUuid());
        anonymousResponse.setTitle(submitBox.getTitle());
        anonymousResponse.setDescription(submitBox.getDescription());
        anonymousResponse.setWelcomeMessage(submitBox.getWelcomeMessage());
        anonymousResponse.setName(submitBox.getName());
        anonymousResponse.setEnabled(submitBox.isEnabled());
        return anonymousResponse;
    }


    /**
     * Change Submitbox for Logged in User.
     *
     * @param submitBoxRESTWrapper the REST submitbox
     * @return the changed SubmitBox
     * @throws SubmitboxNameNotAllowedException     domain invariant not met for name
     * @throws SubmitboxNameAlreadyExistsException when SubmitBox with this name exists already
     */
    @PreAuthorize("hasAuthority('ROLE_UI_USER')")
    @PostMapping
    public DRAVANIXSubmitBoxWrapper changeSubmitbox(@RequestBody @Validated SubmitboxRESTWrapper submitBoxRESTWrapper)
            throws SubmitboxNameNotAllowedException, SubmitboxNameAlreadyExistsException {
        IUser user = findLoggedInUser.findLoggedInUser();
        Assert.notNull(user, ASSERTION_NO_LOGGED_IN_USER);
        // The same flag that checkActive reports gates the change, so a client that shows the edit
        // option only when it is true stays consistent with the server.
        Boolean allowChange = configManager.findValueBoolean("dravanix.submitbox.allowchange.enabled");
        Assert.isTrue(Boolean.TRUE.equals(allowChange), ASSERTION_NOT_ALLOWED_TO_EDIT);
        // The incoming REST object is mapped to a domain DTO, and the manager applies it for the
        // logged-in user's UUID rather than for any identifier in the body.
        ISubmitBox requestSubmitBox = getAssembler().map(submitBoxRESTWrapper.getSubmitbox(), SubmitBoxDTO.class);
        Assert.notNull(requestSubmitBox, "Can not determine submitbox for user [" + user.getUuid() + "]");
        ISubmitBox submitBox = submitManager.updateSubmitbox(requestSubmitBox, user.getUuid());
        var rest = getAssembler().map(submitBox, SubmitboxREST.class);
        // The response is rebuilt from what the manager returns, not from the request, so it
        // reflects the stored state.
        return new SubmitboxRESTWrapper(rest, new  SubmitboxSettingsREST(allowChange));

    }

    /**
     * This API Call takes a SubmitTicketProcess, creates a SubmitboxAuthorizationTicket and returns. SubmitboxAuthorizationTicket UUID as UUID in a SubmitTicketProcess
     * <p>
     * To avoid flooding with submit tickets the calls are rate-limited per User / SubmitBox.
     *
     * @param submitTicketProcessRESTWrapper REST Wrapper for request body
     * @param response                       the http servlet response
     * @return SubmitTicketProcessWrapper
     */
    @PreAuthorize("hasAuthority('ROLE_UI_USER')")
    @PostMapping(SUBMITBOX_TICKET_PROCESS)
    public DRAVANIXSubmitTicketProcessWrapper createSubmitTicketProcess(@RequestBody @Validated SubmitTicketProcessRESTWrapper submitTicketProcessRESTWrapper,
                                                                     HttpServletResponse response) {

        IUser user = findLoggedInUser.findLoggedInUser();
        Assert.notNull(user, ASSERTION_NO_LOGGED_IN_USER);

        // The receiver is always the caller's own default submitbox; any submitbox UUID in the
        // request body is not used on this path.
        ISubmitBox submitBox = user.getDefaultSubmitBox();
        Assert.notNull(submitBox, "Can not determine submitbox for user [" + user.getUuid() + "]");

        // The rate limit is checked before the ticket is created, so a rejected call creates
        // nothing. Every call that reaches this point consumes one token from the bucket for this
        // user and box pair.
        if (isSubmitboxProcessTicketRequestLimitExceeded(user.getUuid(), submitBox.getUuid())) {
            return handleError(response, "submit.ticket.cant.be.created", "Rate limit exceeded", HttpStatus.TOO_MANY_REQUESTS.value());
        }
        DRAVANIXSubmitTicketProcess submitTicketProcess = submitTicketProcessRESTWrapper.getSubmitTicketProcess();
        final ISubmitTicket submitTicket = (ISubmitTicket) submitManager.createSubmitTicket(submitBox.getUuid(),
                submitTicketProcess.getRecipientEmail(), submitTicketProcess.getUserLanguage(),
                submitTicketProcess.getSubject(), submitTicketProcess.getBody(),
                !submitTicketProcess.isCreateUserSuppressed(), submitTicketProcess.isSendNotification());
        return getDravanixSubmitTicketProcessWrapper(submitTicketProcess, submitTicket);
    }

    protected boolean isSubmitboxProcessTicketRequestLimitExceeded(final String userUuid, final String submitboxUuid) {
        // The key "userUuid:submitboxUuid" gives each user and box pair its own bucket. The
        // supplier provides the configuration used when no bucket exists yet for that key.
        // tryConsume(1) returns false once no token is left, which this method reports as
        // exceeded.
        Bucket bucket = hazelcastProxyManager.builder().build(userUuid + ":" + submitboxUuid, submitboxTicketProcessRateLimitingConfiguration);
        return !bucket.tryConsume(1);
    }

    /**
     * Checks whether the global anonymous ticket rate limit for the given submitbox is exceeded. The anonymous
     * bucket is keyed by the submitbox UUID only, so every visitor contributes to the same budget; once it is
     * exhausted, anonymous requests for this submitbox are rejected until the bucket refills.
     *
     * @param submitboxUuid UUID of the submitbox the ticket is addressed to
     * @return true when rate limit for anonymous ticket creation is exceeded
     */
    protected boolean isAnonymousSubmitTicketRequestLimitExceeded(final String submitboxUuid) {
        // Without the "anonymous:" prefix, this key could coincide with the keys of the other
        // buckets that share the same proxy manager.
        Bucket bucket = hazelcastProxyManager.builder().build(ANONYMOUS_TICKET_BUCKET_PREFIX + submitboxUuid, submitboxAnonymousTicketRateLimitingConfiguration);
        return !bucket.tryConsume(1);
    }

    /**
     * Checks whether the anonymous ticket rate limit for the given client network is exceeded. This is a secondary
     * safeguard that limits the total number of anonymous tickets sent from a single client even when this client
     * rotates across many submitbox UUIDs, so it consumes from its own per-network bucket.
     *
     * @param clientAddress the client address (its network key is used as the bucket key)
     * @return true when the client limit for anonymous ticket creation is exceeded
     */
    protected boolean isAnonymousSubmitTicketClientLimitExceeded(final String clientAddress) {
        // ClientNetworkBucketKey derives the key from the remote address, so every address that
        // maps to the same network key draws from one bucket.
        Bucket bucket = hazelcastProxyManager.builder().build(ANONYMOUS_TICKET_CLIENT_BUCKET_PREFIX + ClientNetworkBucketKey.of(clientAddress), submitboxAnonymousTicketClientRateLimitingConfiguration);
        return !bucket.tryConsume(1);
    }

    /**
     * This API Call takes a SubmitTicketProcess and creates a SubmitTicket for the requesting user. SubmitBox UUID has to be a part of the SubmitTicketProcess to specify the
     * receiver.
     * <p>
     * To avoid flooding with submit tickets from unauthenticated requests this endpoint is rate-limited per client
     * network and per submitbox UUID. An exceeded limit is reported as {@code 429 Too Many Requests}. The submitbox
     * is also verified as active first and blocked otherwise.
     *
     * @param submitTicketProcessRESTWrapper REST Wrapper for request body
     * @param kaptcha the submitted captcha text, may be {@code null}
     * @param request the http servlet request
     * @param response the http servlet response
     * @return SubmitTicketProcessWrapper or ErrorResponse
     */
    @PreAuthorize("permitAll")
    @PostMapping("/createSubmitTicket")
    @ResponseBody
    public DRAVANIXSubmitTicketProcessWrapper createSubmitTicket(@RequestBody @Validated SubmitTicketProcessRESTWrapper submitTicketProcessRESTWrapper,
                                                              @RequestParam(required = false) String kaptcha,
                                                              HttpServletRequest request,
                                                              HttpServletResponse response) {
        // The captcha is checked before any lookup or bucket access, so a wrong captcha consumes
        // no rate-limit tokens and reveals nothing about the submitbox.
        if (isSubmitBoxTicketCaptchaEnabled() && !captchaVerificationService.validateFormCaptcha(request, kaptcha)) {
            return prepareCaptchaWrongResponse(response);
        }
        DRAVANIXSubmitTicketProcess submitTicketProcess = submitTicketProcessRESTWrapper.getSubmitTicketProcess();
        String submitBoxUuid = submitTicketProcess.getSubmitBoxUuid();
        // The UUID comes from the request body here, unlike the authenticated endpoint, which
        // takes the box from the user.
        Assert.notNull(submitBoxUuid, "SubmitBoxUuid is needed");
        ISubmitBox submitBox = submitManager.findSubmitBoxAndCheckRoleByUuid(submitBoxUuid);
        // Either a disabled box or the global switch blocks creation, and this check runs before
        // any token is consumed.
        if (!submitBox.isEnabled() || isSubmitBoxGlobalDisabled()) {
            // submitbox is disabled , no messages create:
            throw new IllegalArgumentException("SubmitBox for provided uuid is not active.");
        }
        // rate-limits for unauthenticated ticket creation:
        if (isAnonymousSubmitTicketClientLimitExceeded(request.getRemoteAddr())
                || isAnonymousSubmitTicketRequestLimitExceeded(submitBox.getUuid())) {
            return handleError(response, "submit.ticket.cant.be.created", "Rate limit exceeded", HttpStatus.TOO_MANY_REQUESTS.value());
        }
        // Both flags are fixed to true, so anonymous tickets always create the user and always
        // notify, whatever the request asked for. The returned ticket is not used and no
        // authentication ticket is created on this path.
        submitManager.createSubmitTicket(submitBoxUuid, submitTicketProcess.getRecipientEmail(), submitTicketProcess.getUserLanguage(),
                submitTicketProcess.getSubject(), submitTicketProcess.getBody(), true, true);

        // the response carries only the recipient and the notification flag
       SubmitTicketProcessREST submitTicketProcessREST = new SubmitTicketProcessREST();
       // Unlike the authenticated response, no UUID is set, so anonymous callers get no ticket
       // identifier back.
       submitTicketProcessREST.setRecipientEmail(submitTicketProcess.getRecipientEmail());
       submitTicketProcessREST.setSendNotification(true);

       SubmitTicketProcessRESTWrapper wrapper = new SubmitTicketProcessRESTWrapper();
       wrapper.setSubmitTicketProcess(submitTicketProcessREST);
       return wrapper;

    }

    /**
     * Computes the wrapper holding the submit ticket process.
     *
     * @param submitTicketProcess the submit ticket process
     * @param submitTicket the submit ticket
     * @return the dravanix submit ticket process wrapper
     */
    private @NonNull  DRAVANIXSubmitTicketProcessWrapper getDravanixSubmitTicketProcessWrapper(DRAVANIXSubmitTicketProcess submitTicketProcess, ISubmitTicket submitTicket) {
        // The UUID of the new authentication ticket, not of the submit ticket itself, becomes the
        // uuid the caller receives.
        String authenticationTicketUuid = processManager.createSubmitBoxAuthenticationTicket(submitTicket);
        SubmitTicketProcessREST submitTicketProcessREST = new SubmitTicketProcessREST();
        submitTicketProcessREST.setUuid(authenticationTicketUuid);
        submitTicketProcessREST.setRecipientEmail(submitTicketProcess.getRecipientEmail());
        // The flags are copied from the request, so the caller sees the values it sent rather than
        // the inverted flag passed to the manager.
        submitTicketProcessREST.setCreateUserSuppressed(submitTicketProcess.isCreateUserSuppressed());
        submitTicketProcessREST.setSendNotification(submitTicketProcess.isSendNotification());
        SubmitTicketProcessRESTWrapper submitTicketProcessRESTWrapper = new SubmitTicketProcessRESTWrapper();
        submitTicketProcessRESTWrapper.setSubmitTicketProcess(submitTicketProcessREST);
        return submitTicketProcessRESTWrapper;
    }

    @InitBinder("submitTicketProcessRESTWrapper")
    protected void initBinder(WebDataBinder binder) {
        binder.addValidators(new Validator[]{submitTicketProcessValidator});
    }

    /**
     * Prepare error response for wrong captcha.
     *
     * @param response the http servlet response
     * @return the error wrapper
     */
    private SubmitTicketProcessRESTWrapper prepareCaptchaWrongResponse(HttpServletResponse response) {
        // A wrong captcha answers with 400, while rate-limit rejections use 429.
        return handleError(response, "captchaWrong", "APIError.captchaWrong", HttpStatus.BAD_REQUEST.value());
    }

    @NotNull
    private static SubmitTicketProcessRESTWrapper handleError(HttpServletResponse response, String error, String errorMessage, int status) {
        response.setStatus(status);
        ErrorREST errorREST = new ErrorREST();
        errorREST.setError(error);
        errorREST.setMessage(errorMessage);
        SubmitTicketProcessRESTWrapper wrapper = new SubmitTicketProcessRESTWrapper();
        wrapper.setError(errorREST);
        return wrapper;
    }

    @Autowired
    public void setConfigManager(@Qualifier("configManager") final IConfigManager configManager) {
        this.configManager = configManager;
    }

    @Autowired
    public void setProcessManager(@Qualifier("processManager") final IProcessManager processManager) {
        this.processManager = processManager;
    }

    @Autowired
    public void setFindLoggedInUser(final FindLoggedInUser findLoggedInUser) {
        this.findLoggedInUser = findLoggedInUser;
    }

    @Autowired
    public void setSubmitManager(@Qualifier("submitManager") final ISubmitManager submitManager) {
        this.submitManager = submitManager;
    }

    @Autowired
    public void setSubmitTicketProcessValidator(SubmitTicketProcessValidator submitTicketProcessValidator) {
        this.submitTicketProcessValidator = submitTicketProcessValidator;
    }

    /**
     * One proxy manager stores all three kinds of bucket; only the key prefixes and the
     * configuration supplier passed to build tell them apart.
     */
    @Autowired
    public void setHazelcastProxyManager(final @Qualifier("submitboxTicketProcessProxyManager") ProxyManager<String> hazelcastProxyManager) {
        this.hazelcastProxyManager = hazelcastProxyManager;
    }

    /**
     * Each supplier is chosen by its own qualifier, so the limits for authenticated, per-submitbox
     * and per-client buckets can be configured independently.
     */
    @Autowired
    public void setSubmitboxTicketProcessRateLimitingConfiguration(@Qualifier("submitboxTicketProcessLimitingConfiguration") Supplier<BucketConfiguration> submitboxTicketProcessRateLimitingConfiguration) {
        this.submitboxTicketProcessRateLimitingConfiguration = submitboxTicketProcessRateLimitingConfiguration;
    }

    @Autowired
    public void setSubmitboxAnonymousTicketRateLimitingConfiguration(@Qualifier("submitboxAnonymousTicketLimitingConfiguration") Supplier<BucketConfiguration> submitboxAnonymousTicketRateLimitingConfiguration) {
        this.submitboxAnonymousTicketRateLimitingConfiguration = submitboxAnonymousTicketRateLimitingConfiguration;
    }

    @Autowired
    public void setSubmitboxAnonymousTicketClientRateLimitingConfiguration(@Qualifier("submitboxAnonymousTicketClientLimitingConfiguration") Supplier<BucketConfiguration> submitboxAnonymousTicketClientRateLimitingConfiguration) {
        this.submitboxAnonymousTicketClientRateLimitingConfiguration = submitboxAnonymousTicketClientRateLimitingConfiguration;
    }

    @Autowired
    public void setCaptchaVerificationService(final CaptchaVerificationService captchaVerificationService) {
        this.captchaVerificationService = captchaVerificationService;
    }

}
