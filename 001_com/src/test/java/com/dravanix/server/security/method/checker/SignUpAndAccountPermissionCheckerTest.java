/*
 * Integration tests for the checkers of pending-account sign-up, DAR codes, process tickets, the
 * licence lookup and the reset setting, each called by name through CustomAuthorizer.checkParam.
 * The user helper saves guests whose automaticallyGenerated and tfaObligated flags separate
 * pending accounts from registered ones. The delivery test links one delivery to the pending user
 * and sends both users' addresses against it. Callers are set anonymously or through LoggedIn.as
 * with explicit authorities, and the AfterEach hook clears the security context.
 */
package com.dravanix.server.security.method.checker;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.IntegrationTest;
import com.dravanix.LoggedIn;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.dto.rest.SendDarCodeViaDeliveryREST;
import com.dravanix.dto.rest.SignUpViaDeliveryREST;
import com.dravanix.dto.rest.wrapper.SendDarCodeViaDeliveryRESTWrapper;
import com.dravanix.dto.rest.wrapper.SignUpViaDeliveryRESTWrapper;
import com.dravanix.server.model.Delivery;
import com.dravanix.server.model.DeliveryShare;
import com.dravanix.server.model.Message;
import com.dravanix.server.model.User;
import com.dravanix.server.model.process.ProcessTicket;
import com.dravanix.server.persistence.ticket.IProcessTicketRepository;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.server.security.method.CustomAuthorizer;

import jakarta.persistence.EntityManager;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The checkers of the sign-up of pending accounts, of process tickets, of the public licence lookup
 * and of the SecuPass reset, through the "authz" bean.
 */
class SignUpAndAccountPermissionCheckerTest extends IntegrationTest {

    /**
     * Setting read by the reset checker. The test sets it both ways and puts back the value it
     * found in a finally block.
     */
    private static final String SECUPASS_RESET = "dravanix.secupass.admin.reset.enabled";

    @Autowired
    private CustomAuthorizer authz;
    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private IUserGroupRepository userGroupRepository;
    @Autowired
    private IProcessTicketRepository processTicketRepository;
    @Autowired
    private IConfigManager configManager;
    @Autowired
    private EntityManager entityManager;
    @Autowired
    private TransactionTemplate transactionTemplate;

    private final String run = UUID.randomUUID().toString().substring(0, 8);

    @AfterEach
    void logOut() {
        SecurityContextHolder.clearContext();
    }

    /**
     * The sign-up, DAR and match checkers are expected to pass for the pending recipient of the
     * delivery. They are expected to fail for the registered user sent with the same delivery
     * UUID. A sign-up wrapper with no command fails as well.
     */
    @Test
    void aPendingRecipientSignsUpThroughItsOwnDelivery() {
        User pending = user("pending", true, true);
        User registered = user("registered", false, false);
        String delivery = transactionTemplate.execute(_ -> {
            Message message = new Message("Invoice", "Attached.");
            entityManager.persist(message);
            Delivery toPending = new Delivery();
            // find loads the managed user in this transaction, so the delivery refers to the
            // stored row.
            toPending.setRecipient(entityManager.find(User.class, pending.getId()));
            toPending.setMessage(message);
            DeliveryShare share = new DeliveryShare(UUID.randomUUID().toString(), 10, 0L);
            share.getDeliveries().add(toPending);
            entityManager.persist(share);
            // Only the delivery's UUID leaves the transaction, and the wrappers below carry it as
            // a string.
            return toPending.getUuid();
        });
        SecurityContextHolder.getContext().setAuthentication(new AnonymousAuthenticationToken("key", "anonymousUser",
                AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS")));

        assertThat(authz.checkParam(signUp(pending, delivery), "signUpRequiredPermissionChecker")).isTrue();
        assertThat(authz.checkParam(darCode(registered, delivery), "signUpRequiredPermissionChecker")).isFalse();
        assertThat(authz.checkParam(darCode(pending, delivery), "isDarRequiredForUserPermissionChecker")).isTrue();
        assertThat(authz.checkParam(darCode(registered, delivery), "isDarRequiredForUserPermissionChecker")).isFalse();
        assertThat(authz.checkParam(signUp(pending, delivery), "recipientAndDeliveryMatchPermissionChecker")).isTrue();
        assertThat(authz.checkParam(darCode(registered, delivery), "recipientAndDeliveryMatchPermissionChecker")).isFalse();
        assertThat(authz.checkParam(new SignUpViaDeliveryRESTWrapper(), "signUpRequiredPermissionChecker")).isFalse();
    }

    /**
     * The ticket owner passes processTicketPermissionChecker, while another user fails even with
     * ROLE_USER_ADMIN and config.group.secupass. For that second caller, the reset checker follows
     * SECUPASS_RESET: false denies and true allows.
     */
    @Test
    void processTicketsTheLicenceAndSecuPassResetsAreGuarded() {
        User owner = user("ticket-owner", false, false);
        User other = user("other", false, false);
        ProcessTicket ticket = processTicketRepository.save(new ProcessTicket(owner.getUuid(), System.currentTimeMillis() + 60_000));
        LoggedIn.as(owner, List.of("ROLE_ANONYMOUS", "ROLE_UI_USER"));
        assertThat(authz.checkParam(ticket.getUuid(), "processTicketPermissionChecker")).isTrue();
        // unlicensed, no customer id is answered for
        assertThat(authz.checkParam("customer-" + run, "accessLicensePermissionChecker")).isFalse();

        LoggedIn.as(other, List.of("ROLE_ANONYMOUS", "ROLE_UI_USER", "ROLE_USER_ADMIN", "config.group.secupass"));
        assertThat(authz.checkParam(ticket.getUuid(), "processTicketPermissionChecker")).isFalse();
        // Keeps the stored value, so the finally block restores it even when an assertion fails.
        Serializable resetBefore = configManager.findValue(SECUPASS_RESET);
        try {
            configManager.saveValue(SECUPASS_RESET, false);
            assertThat(authz.checkParam(owner.getUuid(), "accessSecuPassResetEnabledChecker")).isFalse();
            configManager.saveValue(SECUPASS_RESET, true);
            assertThat(authz.checkParam(owner.getUuid(), "accessSecuPassResetEnabledChecker")).isTrue();
        } finally {
            configManager.saveValue(SECUPASS_RESET, resetBefore);
        }
    }

    /**
     * Builds a sign-up body for the user's address and delivery, with no sign-up token set.
     */
    private static SignUpViaDeliveryRESTWrapper signUp(User user, String delivery) {
        SignUpViaDeliveryREST command = new SignUpViaDeliveryREST();
        command.setAddress(user.getEmail());
        command.setDeliveryUuid(delivery);
        return new SignUpViaDeliveryRESTWrapper(command);
    }

    /**
     * Builds a DAR code request for the user's address and delivery, placed in the wrapper through
     * its setter.
     */
    private static SendDarCodeViaDeliveryRESTWrapper darCode(User user, String delivery) {
        SendDarCodeViaDeliveryREST command = new SendDarCodeViaDeliveryREST();
        command.setAddress(user.getEmail());
        command.setDeliveryUuid(delivery);
        SendDarCodeViaDeliveryRESTWrapper wrapper = new SendDarCodeViaDeliveryRESTWrapper();
        wrapper.setCommand(command);
        return wrapper;
    }

    /**
     * Saves a guest with a run-specific name. pending sets automaticallyGenerated, which these
     * tests use to mark an account still awaiting sign-up, and tfaObligated is set independently.
     */
    private User user(String name, boolean pending, boolean tfaObligated) {
        return transactionTemplate.execute(_ -> {
            User user = new User("authz-" + name + "-" + run, "authz-" + name + "-" + run + "@example.org");
            user.setPasswordHash("hash of " + name);
            user.setAutomaticallyGenerated(pending);
            user.setTfaObligated(tfaObligated);
            user.addGroup(userGroupRepository.findByName("GROUP_GUEST"));
            return userRepository.save(user);
        });
    }
}
