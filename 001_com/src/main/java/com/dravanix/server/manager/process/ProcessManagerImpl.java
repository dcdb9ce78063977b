/*
 * Creates, finds and removes the tickets behind multi-step self-service flows. Process tickets
 * hold an owner uuid, an expiry timestamp, an ordered page list and string attributes.
 * Authentication tickets and SecuForm submission tickets grant access along the way. Creation
 * methods take an expiry from a configured validity (a default in milliseconds is used when the
 * value won't parse), save the ticket and return it, its uuid or its key. Callers then walk the
 * pages with nextProcessStep, read attributes, check expiry, and at the end delete or spend the
 * ticket. The process type sits under the attribute key "PROCESS_TYPE_ATTRIBUTE_NAME", and
 * isOfProcessType matches on it.
 */
package com.dravanix.server.manager.process;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.model.IAuthenticationTicket;
import com.dravanix.model.IProcessTicket;
import com.dravanix.model.ISecuForm;
import com.dravanix.model.ISender;
import com.dravanix.model.IUser;
import com.dravanix.model.transfer.ISubmitTicket;
import com.dravanix.server.authentication.saml.SamlSignupDomainChecker;
import com.dravanix.server.manager.notification.EventSource;
import com.dravanix.server.model.process.AuthenticationTicket;
import com.dravanix.server.model.process.ProcessTicket;
import com.dravanix.server.model.process.SecuFormSubmissionAuthTicket;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;
import com.dravanix.server.persistence.ticket.IAuthenticationTicketRepository;
import com.dravanix.server.persistence.ticket.IProcessTicketRepository;
import com.dravanix.server.persistence.ticket.ISecuFormSubmissionAuthTicketRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.util.Assert;
import com.dravanix.util.DateTimeUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Log4j2
@Component("processManager")
public class ProcessManagerImpl implements IProcessManager {

    /**
     * The only role given to the authentication tickets that open the password reset and email
     * update flows.
     */
    private static final Set<String> SELF_SERVICE_TICKET_ROLES = Set.of("ROLE_ANONYMOUS");

    /**
     * Key under which createEmailUpdateTicket stores the new address; readers using
     * getProcessAttribute must ask for the same key.
     */
    private static final String TICKET_ATTRIBUTE_KEY_EMAIL = "email";


    /**
     * Placeholders, in order: the raw config value, the config key and the fallback in
     * milliseconds used instead.
     */
    private static final String PARSE_LOG = "Unable to parse value '{}' of config key '{}', falling back to {} ms";

    /**
     * All collaborators arrive through the setters further down, never through a constructor.
     */
    private IConfigManager configManager;
    private IAuthenticationTicketRepository authenticationTicketRepository;
    private ISecuFormSubmissionAuthTicketRepository secuFormSubmissionAuthTicketRepository;
    private IProcessTicketRepository processTicketRepository;
    private IDeliveryRepository deliveryRepository;
    private IUserRepository userRepository;
    private SamlSignupDomainChecker samlSignupDomainChecker;

    @Override
    @Transactional
    public IProcessTicket createPasswordResetTicket(IUser user) {
        return savePasswordResetTicket(user);
    }

    /**
     * The authentication ticket is saved inside newProcessTicketStartingWithAuthentication before
     * this process ticket is saved. The type is recorded twice: isPasswordResetProcess reads the
     * flag, while findOrCreatePasswordResetTicket and finishProcessTicketsOfTypeForUser match the
     * attribute.
     */
    private IProcessTicket savePasswordResetTicket(IUser user) {
        ProcessTicket pt = newProcessTicketStartingWithAuthentication(user);
        pt.setProcessTicketAttributes(new HashMap<>(Map.of(
                "PROCESS_TYPE_ATTRIBUTE_NAME", "RESET_PASSWORD_PROCESS_TYPE_IDENTIFIER")));
        pt.setPasswordResetProcess(true);
        processTicketRepository.save(pt);
        log.info("Created password reset ticket for user [{}]", user.getUuid());
        return pt;
    }

    @Override
    @Transactional
    public IProcessTicket findOrCreatePasswordResetTicket(IUser user) {
        // With the default validity of 86400000 ms the minimum is 43200000 ms: a ticket expiring
        // in 10 hours (36000000 ms) is skipped and a new one is created, but one expiring in 20
        // hours is reused. Since creation reads the same key, a reused ticket always has at least
        // half its lifetime left. If several match, findFirst takes the first in repository order.
        long now = System.currentTimeMillis();
        long minimumRemainingMillis = getValidityInMilliseconds("dravanix.confirmation.timeout", 86400000)
                / 2; // 50% min remaining validity
        return processTicketRepository.findAllByUserUuid(user.getUuid())
                .stream()
                .filter(pt -> isOfProcessType(pt, "RESET_PASSWORD_PROCESS_TYPE_IDENTIFIER"))
                .filter(pt -> pt.getExpirationTimestamp() - now >= minimumRemainingMillis)
                .findFirst()
                .orElseGet(() -> savePasswordResetTicket(user));
    }

    @Override
    public IProcessTicket findProcessTicketByUuid(String uuid) {
        // May return null; isProcessExpired checks the same lookup for null.
        return processTicketRepository.findByUuid(uuid);
    }

    @Override
    @Transactional
    public IProcessTicket createAccountUnlockTicket(IUser user, long lockedUntil) {
        // The expiry is lockedUntil itself, not a configured validity, and no authentication
        // ticket or page list is attached.
        ProcessTicket pt = new ProcessTicket(user.getUuid(), lockedUntil);
        pt.setProcessTicketAttributes(new HashMap<>(Map.of(
                "PROCESS_TYPE_ATTRIBUTE_NAME", "ACCOUNT_UNLOCK")));
        processTicketRepository.save(pt);
        log.info("Created account unlock ticket for user [{}]", user.getUuid());
        return pt;
    }

    @Override
    @Transactional
    public IProcessTicket createEmailUpdateTicket(IUser user, String email) {
        ProcessTicket pt = newProcessTicketStartingWithAuthentication(user);
        // Pages become authenticate, then confirm-new-email carrying this ticket's uuid, so after
        // authentication nextProcessStep leads to the confirmation page.
        pt.getPageList().add("/webui/confirmNewEmail.html?uuid=" + pt.getUuid());
        // Only the email is stored, with no process type attribute, so isOfProcessType never
        // matches these tickets.
        pt.setProcessTicketAttributes(new HashMap<>(Map.of(TICKET_ATTRIBUTE_KEY_EMAIL, email)));
        processTicketRepository.save(pt);
        log.info("Created email update ticket for user [{}]", user.getUuid());
        return pt;
    }

    /**
     * Returns an unsaved process ticket that the caller must save; the authentication ticket
     * shares the process expiry. Page list and ticket set are mutable copies because callers
     * append pages and consumeAuthenticationTicket removes tickets from the set.
     */
    private ProcessTicket newProcessTicketStartingWithAuthentication(IUser user) {
        long processExpirationTimestamp = calculateCurrentExpirationTimestamp("dravanix.confirmation.timeout", 86400000);
        AuthenticationTicket at = new AuthenticationTicket(user.getUuid(), processExpirationTimestamp, SELF_SERVICE_TICKET_ROLES);
        authenticationTicketRepository.save(at);
        ProcessTicket pt = new ProcessTicket(user.getUuid(), processExpirationTimestamp);
        pt.setPageList(new ArrayList<>(List.of("/webui/authenticate.html?auth=" + at.getAuthenticationKey())));
        pt.setAuthenticationTickets(new HashSet<>(Set.of(at)));
        return pt;
    }

    @Override
    public String createDataroomInvitationSignUpProcessTicket(String userUuid, UUID dataroomId) {
        // The user must exist, since its email is read unconditionally to choose between the SAML
        // and the regular sign-up type.
        IUser user = userRepository.findByUuid(userUuid);
        long processExpirationTimestamp = calculateCurrentExpirationTimestamp("dravanix.download.signup.ticket.timeout", 86400000);
        ProcessTicket pt = new ProcessTicket(userUuid, processExpirationTimestamp);
        // The finish page comes first, then the dataroom page, whose query string marks the invite
        // email as the event source.
        List<String> pageList = new LinkedList<>();
        pageList.add("/webui/finishProcess.html");
        pageList.add("/securooms/dataroom/" + dataroomId + "?" + EventSource.INVITE_EMAIL.getParameter());
        Map<String, String> attributes = new HashMap<>();
        attributes.put("PROCESS_TYPE_ATTRIBUTE_NAME", samlSignupDomainChecker.isSamlSignupRequired(user.getEmail())
                ? "DATAROOM_INVITATION_SAML_SIGN_UP"
                : "DATAROOM_INVITATION_SIGN_UP");
        attributes.put("DATAROOM", dataroomId.toString());
        pt.setProcessTicketAttributes(attributes);
        pt.setPageList(pageList);
        processTicketRepository.save(pt);
        log.info("Created dataroom invitation signup ticket for member [{}]", userUuid);
        return pt.getUuid();
    }

    @Override
    @Transactional
    public String createSubmitBoxAuthenticationTicket(final ISubmitTicket submitTicket) {
        final ISender sender = submitTicket.getSender();
        // The default here is 864000000 ms, ten days, against one day for the confirmation flows.
        long processExpirationTimestamp = calculateCurrentExpirationTimestamp(
                "dravanix.submitBox.authenticate.ticket.timeout.millis", 864000000);
        // The ticket belongs to the sender, and its single page is the submit box portal for this
        // submit ticket.
        final ProcessTicket ticket = new ProcessTicket(sender.getUuid(), processExpirationTimestamp);
        final List<String> pageList = new LinkedList<>();
        pageList.add("/secuform/portal/" + submitTicket.getUuid() + "?type=submitbox");
        ticket.setPageList(pageList);
        processTicketRepository.save(ticket);
        final String result = ticket.getUuid();
        log.info("Created submit ticket for sender [{}]", ticket.getUserUuid());
        return result;
    }

    @Override
    @Transactional
    public String createSecuFormSubmissionAuthenticationTicket(ISecuForm secuForm) {
        long secuFormExpirationTimestamp = calculateCurrentExpirationTimestampForSecuFormSubmissions();

        // Unlike the process ticket methods, this returns the authentication key, not a uuid.
        final var ticket = SecuFormSubmissionAuthTicket.createFor(secuForm, secuFormExpirationTimestamp);
        secuFormSubmissionAuthTicketRepository.save(ticket);

        log.debug("Created auth ticket for submitting to SecuForm '{}' as sender with uuid '{}'",
                ticket.getPermittedSecuFormUuid(), ticket.getSenderUuid());
        return ticket.getAuthenticationKey();
    }

    /**
     * Both SecuForm submission ticket methods use it, so they share the submit box timeout key and
     * its ten-day default.
     */
    private long calculateCurrentExpirationTimestampForSecuFormSubmissions() {
        return calculateCurrentExpirationTimestamp("dravanix.submitBox.authenticate.ticket.timeout.millis", 864000000);
    }

    @Override
    public String createSubmitBoxSubmissionAuthenticationTicket(IUser sender, ISecuForm secuForm, String submitTicketUuid) {
        // The same timeout as createSecuFormSubmissionAuthenticationTicket; the ticket is
        // additionally bound to a sender and a submit ticket uuid.
        long secuFormExpirationTimestamp = calculateCurrentExpirationTimestampForSecuFormSubmissions();

        final var ticket = SecuFormSubmissionAuthTicket
                .createForSubmitBox(sender, secuForm, submitTicketUuid, secuFormExpirationTimestamp);
        secuFormSubmissionAuthTicketRepository.save(ticket);

        log.debug("Created auth ticket for submitting to SubmitBox '{}' as sender with uuid '{}'",
                ticket.getPermittedSecuFormUuid(), ticket.getSenderUuid());
        return ticket.getAuthenticationKey();
    }

    @Override
    @Transactional
    public void deleteAllAuthenticationTicketsByUser(IUser user) {
        // A null user is ignored without logging; the logged count sums both repositories'
        // deletions.
        if (user != null) {
            String uuid = user.getUuid();
            int deletedAuthenticationCount = authenticationTicketRepository.deleteByUserUuid(uuid);
            deletedAuthenticationCount += secuFormSubmissionAuthTicketRepository.deleteBySenderUuid(uuid);
            log.info("Deleted #{} authentication tickets for user [{}]", deletedAuthenticationCount, uuid);
        }
    }

    @Override
    @Transactional
    public void consumeAuthenticationTicket(IAuthenticationTicket authenticationTicket) {
        // Expects the server-side AuthenticationTicket type; any other implementation causes a
        // ClassCastException.
        final var ticket = (AuthenticationTicket) authenticationTicket;
        List<ProcessTicket> linkedProcessTickets = processTicketRepository.findAllByAuthenticationTicketId(ticket.getId());
        // Unlinked tickets are deleted outright; otherwise the ticket is removed, matched by id,
        // from each linked process ticket's set.
        if (linkedProcessTickets.isEmpty()) {
            // delete ticket from db because we don't need it anymore
            authenticationTicketRepository.delete(ticket);
        } else {
            // only remove ticket from process tickets
            linkedProcessTickets.forEach(p -> p.getAuthenticationTickets().removeIf(at -> ticket.getId().equals(at.getId())));
        }
        // Flushes within the transaction so the removal or deletion reaches the database before
        // later queries run.
        authenticationTicketRepository.flush();
        log.info("Consumed authentication ticket [{}] of user [{}]", ticket.getUuid(), ticket.getUserUuid());
    }

    @Override
    @Transactional
    public void consumeSecuFormSubmissionAuthTicket(SecuFormSubmissionAuthTicket authTicket) {
        secuFormSubmissionAuthTicketRepository.delete(authTicket);
        // Flushing at once makes the deleted ticket unusable for queries later in the same
        // transaction.
        secuFormSubmissionAuthTicketRepository.flush();
    }

    @Override
    @Transactional
    public void deleteProcessTicket(String processTicketUUID) {
        Assert.notNullOrEmpty(processTicketUUID, "Process ticket uuid must not be null or empty!");
        // A uuid with no ticket yields null, which the overload rejects with Assert.notNull.
        IProcessTicket processTicket = processTicketRepository.findByUuid(processTicketUUID);
        deleteProcessTicket(processTicket);
    }

    @Override
    @Transactional
    public boolean spendProcessTicket(String uuid) {
        Assert.notNullOrEmpty(uuid, "Process ticket uuid must not be null or empty!");
        // The delete count makes this single-use: the first call for a uuid returns true, and a
        // repeat or an unknown uuid returns false.
        int count = processTicketRepository.deleteByUuid(uuid);
        return count == 1;
    }

    @Override
    @Transactional
    public void deleteProcessTicket(IProcessTicket processTicket) {
        Assert.notNull(processTicket, "Process ticket must not be null!");
        processTicketRepository.delete((ProcessTicket) processTicket);
    }

    @Override
    public IUser findAutomaticallyGeneratedRecipientOfDelivery(String deliveryUuid) {
        IUser recipient = (IUser) deliveryRepository.findByUuid(deliveryUuid).getRecipient();
        if (recipient.isAutomaticallyGenerated()) {
            return recipient;
        }
        throw new IllegalArgumentException(
                "No sign up process ticket can be created for the recipient of delivery ["
                        + deliveryUuid + "] since the user is not automatically generated." +
                        " Only recipients who where automatically generated during a delivery process are allowed to change sign up.");
    }

    @Override
    public boolean isProcessExpired(String processUUID) {
        Assert.notNullOrEmpty(processUUID, "Process ticket uuid must not be null or empty!");
        // The clock is read before the lookup. A missing ticket counts as expired, and a ticket
        // whose expiry equals now is still valid because the test is strictly greater.
        long nowTimestamp = System.currentTimeMillis();
        IProcessTicket processTicket = processTicketRepository.findByUuid(processUUID);
        if (processTicket == null) {
            log.debug("Process ticket not found, treating it as expired");
            return true;
        }
        boolean hasExpired = nowTimestamp > processTicket.getExpirationTimestamp();
        if (hasExpired) {
            log.debug("Process ticket of user [{}] is already expired", processTicket.getUserUuid());
        }
        return hasExpired;
    }

    @Override
    public boolean isPasswordResetProcess(String processUUID) {
        // No uuid check here; a missing ticket fails the Assert.
        IProcessTicket pt = processTicketRepository.findByUuid(processUUID);
        Assert.notNull(pt, "Process ticket must not be null!");
        return pt.isPasswordResetProcess();
    }

    @Override
    public String nextProcessStep(String processUUID, String currentStepURL) {
        IProcessTicket processTicket = processTicketRepository.findByUuid(processUUID);
        String nextStep = null;
        if (processTicket != null) {
            List<String> pages = processTicket.getPageList();
            if (pages != null) {
                // indexOf gives -1 for an unknown URL, so idx becomes 0 and the first page is
                // returned. With pages [A, B]: current A gives B, current B gives idx 2 and null,
                // unknown X gives A. A duplicated URL uses its first position.
                int idx = pages.indexOf(currentStepURL) + 1;
                if (idx < pages.size()) {
                    nextStep = pages.get(idx);
                }
            }
        }
        log.debug("Next process step {}", nextStep != null ? "resolved" : "not found");
        return nextStep;
    }

    @Override
    public String getProcessAttribute(String processUUID, String key) {
        // Null is returned for a missing ticket, missing attributes or a missing key alike, so
        // callers can't tell these apart.
        IProcessTicket processTicket = processTicketRepository.findByUuid(processUUID);
        if (processTicket == null) {
            return null;
        }
        Map<String, String> attributes = processTicket.getProcessTicketAttributes();
        if (attributes == null) {
            return null;
        }
        return attributes.get(key);
    }

    @Override
    @Transactional
    public void finishProcessTicketsOfTypeForUser(String userUuid, String processType) {
        // Deletes every ticket of this user whose type attribute matches, not just the first;
        // tickets without a type attribute are kept.
        processTicketRepository.findAllByUserUuid(userUuid)
                .stream()
                .filter(pt -> isOfProcessType(pt, processType))
                .map(ProcessTicket.class::cast)
                .forEach(processTicketRepository::delete);
    }

    private static boolean isOfProcessType(IProcessTicket pt, String processType) {
        // Yields false when the attributes map is null or holds no type entry.
        return Optional.ofNullable(pt.getProcessTicketAttributes())
                .map(atts -> atts.get("PROCESS_TYPE_ATTRIBUTE_NAME"))
                .map(processType::equals)
                .orElse(false);
    }

    @Autowired
    public void setAuthenticationTicketRepository(IAuthenticationTicketRepository authenticationTicketRepository) {
        this.authenticationTicketRepository = authenticationTicketRepository;
    }

    @Autowired
    public void setConfigManager(@Qualifier("configManager") IConfigManager configManager) {
        this.configManager = configManager;
    }

    @Autowired
    public void setDeliveryRepository(IDeliveryRepository deliveryRepository) {
        this.deliveryRepository = deliveryRepository;
    }

    @Autowired
    public void setProcessTicketRepository(IProcessTicketRepository processTicketRepository) {
        this.processTicketRepository = processTicketRepository;
    }

    @Autowired
    public void setSecuFormSubmissionAuthTicketRepository(ISecuFormSubmissionAuthTicketRepository secuFormSubmissionAuthTicketRepository) {
        this.secuFormSubmissionAuthTicketRepository = secuFormSubmissionAuthTicketRepository;
    }

    @Autowired
    public void setUserRepository(IUserRepository userRepository) {
        this.userRepository = userRepository;
    }

    @Autowired
    public void setSamlSignupDomainChecker(SamlSignupDomainChecker samlSignupDomainChecker) {
        this.samlSignupDomainChecker = samlSignupDomainChecker;
    }

    @Override
    public long calculateExpirationTimestamp(long startTimeInMilliseconds, String configKey, long defaultValue) {
        // Example: start 1000 with a validity of 86400000 ms gives 86401000.
        return startTimeInMilliseconds + getValidityInMilliseconds(configKey, defaultValue);
    }

    private long getValidityInMilliseconds(String configKey, long defaultValue) {
        // Only ParseException and IllegalArgumentException from the parse lead to the default and
        // a warning; any other exception propagates to the caller.
        String validityAsString = configManager.findValueString(configKey);
        long ticketValidityInMilliseconds = 0;
        try {
            ticketValidityInMilliseconds = DateTimeUtil.stringToMillis(validityAsString);
        } catch (ParseException | IllegalArgumentException e) {
            ticketValidityInMilliseconds = defaultValue;
            log.warn(PARSE_LOG, validityAsString, configKey, ticketValidityInMilliseconds);
        }
        return ticketValidityInMilliseconds;
    }

    @Override
    public boolean isStillInValidity(long offsetInMilliseconds, String configKey, long defaultValue) {
        // The offset is a start time, not a duration; validity ends strictly before its expiry.
        long expirationTimestamp = calculateExpirationTimestamp(offsetInMilliseconds, configKey, defaultValue);
        return expirationTimestamp > System.currentTimeMillis();
    }

    protected long calculateCurrentExpirationTimestamp(String configKey, long defaultValue) {
        // The clock is read on each call, so every ticket's expiry counts from its own creation.
        long currentTimestamp = System.currentTimeMillis();
        return calculateExpirationTimestamp(currentTimestamp, configKey, defaultValue);
    }

    @Override
    @Transactional(readOnly = true)
    public IProcessTicket findProcessTicketByUuidWithPageList(String uuid) {
        // Runs in a read-only transaction and rejects a null or empty uuid before querying.
        Assert.notNullOrEmpty(uuid, "Process ticket uuid must not be null or empty!");
        return this.processTicketRepository.findByUuidWithPageList(uuid);
    }

}
