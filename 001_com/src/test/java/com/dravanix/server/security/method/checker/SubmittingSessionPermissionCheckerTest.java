/*
 * Integration tests that call the authorization checkers by name through CustomAuthorizer's
 * checkMethod and checkParam, each test first saving its own data in separate transactions. That
 * data is a form with a recipient, a form share with a file and a message, and an unrelated share,
 * or a submit box with a ticket and a share. inSubmittingSession then sets two pieces of
 * thread-bound state: the login in the security context, and a request whose session names the
 * permitted form. Each checker is asked with a matching and a non-matching input. Changing the
 * login within the same request flips the answers.
 */
package com.dravanix.server.security.method.checker;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.IntegrationTest;
import com.dravanix.LoggedIn;
import com.dravanix.dto.rest.MailREST;
import com.dravanix.dto.rest.wrapper.MailRESTWrapper;
import com.dravanix.model.ISecuForm;
import com.dravanix.model.rest.DRAVANIXMail;
import com.dravanix.server.manager.secuform.ISecuFormManager;
import com.dravanix.server.model.DeliveryShare;
import com.dravanix.server.model.DeliveryTemplate;
import com.dravanix.server.model.FileNode;
import com.dravanix.server.model.Message;
import com.dravanix.server.model.SecuForm;
import com.dravanix.server.model.SecuFormRecipient;
import com.dravanix.server.model.SecuFormShare;
import com.dravanix.server.model.SubmitBox;
import com.dravanix.server.model.SubmitShare;
import com.dravanix.server.model.User;
import com.dravanix.server.model.transfer.SubmitTicket;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.server.security.method.CustomAuthorizer;

import jakarta.persistence.EntityManager;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The checkers of a SecuForm submitting session through the "authz" bean: a session that a
 * submission ticket logged in as the form's sender (or as a submit ticket's sender for the submit
 * box form), with ROLE_ANONYMOUS only and the permitted form in its session, reaches the mail,
 * shares, files, messages and recipients of that form, and a regular login does not.
 */
class SubmittingSessionPermissionCheckerTest extends IntegrationTest {

    @Autowired
    private CustomAuthorizer authz;
    @Autowired
    private ISecuFormManager secuFormManager;
    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private IUserGroupRepository userGroupRepository;
    @Autowired
    private EntityManager entityManager;
    @Autowired
    private TransactionTemplate transactionTemplate;

    /**
     * Eight characters of a random UUID, such as "3f2a9c1d", added to every user, box and file
     * name so rows from repeated runs against the same database don't collide.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);

    /**
     * Runs after each test and clears both thread-bound holders, so no login and no permitted form
     * carry over into the next test on the same thread.
     */
    @AfterEach
    void logOut() {
        SecurityContextHolder.clearContext();
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void aSecuFormSessionReachesTheMailSharesFilesAndRecipientsOfItsForm() {
        User formSender = user("form-sender");
        User recipient = user("form-recipient");
        ISecuForm form = secuFormManager.createSecuForm("Contact " + run, formSender);
        SecuFormRecipient formRecipient = new SecuFormRecipient();
        formRecipient.setUser(recipient);
        secuFormManager.createOrUpdateSecuFormRecipient(formRecipient, form.getUuid());
        // Each form-related row is saved in one transaction that commits before the checkers run.
        // The array returned holds the share uuid at 0, the file uuid at 1 and the message uuid at
        // 2.
        String[] formShare = transactionTemplate.execute(_ -> {
            Message message = new Message("Question", "Mine.");
            entityManager.persist(message);
            SecuFormShare share = new SecuFormShare(UUID.randomUUID().toString(), 10, 0L);
            share.setCreatedBy(formSender.getUuid());
            // The manager hands back an ISecuForm, so the SecuForm entity is loaded by id in this
            // transaction to be set on the share.
            share.setSecuForm(entityManager.find(SecuForm.class, form.getId()));
            share.setDeliveryTemplate(new DeliveryTemplate(message, "en", List.of()));
            entityManager.persist(share);
            // Writes the message and the share before file(share) persists a file row that carries
            // the share's id.
            entityManager.flush();
            return new String[] {share.getUuid(), file(share), message.getUuid()};
        });
        // A share made by the same sender but tied to no form, the negative case showing that
        // being the creator is not enough for the form share checker.
        String plainShare = transactionTemplate.execute(_ -> {
            DeliveryShare share = new DeliveryShare(UUID.randomUUID().toString(), 10, 0L);
            share.setCreatedBy(formSender.getUuid());
            entityManager.persist(share);
            return share.getUuid();
        });
        // Logs in as the form's sender only after all data is committed.
        inSubmittingSession(formSender, form);

        assertThat(authz.checkMethod("isSecuFormSubmittingSessionPermissionChecker")).isTrue();
        // The mail passes only when its form identifier equals the uuid in the session; a random
        // uuid fails on the next line.
        assertThat(authz.checkParam(mail(DRAVANIXMail.MailType.SECUFORM, form.getUuid()), "isSecuFormFromSubmittingSessionPermissionChecker")).isTrue();
        assertThat(authz.checkParam(mail(DRAVANIXMail.MailType.SECUFORM, UUID.randomUUID().toString()),
                "isSecuFormFromSubmittingSessionPermissionChecker")).isFalse();
        // A plain MAIL with no form identifier passes the "none submit box" checker, while a
        // SECUFORM mail for the session's own form fails it.
        assertThat(authz.checkParam(mail(DRAVANIXMail.MailType.MAIL, null), "isNoneSubmitBoxSecuFormSubmittingSessionPermissionChecker")).isTrue();
        assertThat(authz.checkParam(mail(DRAVANIXMail.MailType.SECUFORM, form.getUuid()),
                "isNoneSubmitBoxSecuFormSubmittingSessionPermissionChecker")).isFalse();
        // The form's share passes, the unrelated share fails, and the form share also fails the
        // submit box variant because the session's form is not the submit box form.
        assertThat(authz.checkParam(formShare[0], "isShareForSecuFormFromSubmittingSessionPermissionChecker")).isTrue();
        assertThat(authz.checkParam(plainShare, "isShareForSecuFormFromSubmittingSessionPermissionChecker")).isFalse();
        assertThat(authz.checkParam(formShare[0], "isShareForSubmitBoxSecuFormFromSubmittingSessionPermissionChecker")).isFalse();
        // The same checker accepts both a file uuid and a message uuid of the form's share, and
        // refuses an unknown uuid.
        assertThat(authz.checkParam(formShare[1], "isFileOrMessageForSecuFormFromSubmittingSessionPermissionChecker")).isTrue();
        assertThat(authz.checkParam(formShare[2], "isFileOrMessageForSecuFormFromSubmittingSessionPermissionChecker")).isTrue();
        assertThat(authz.checkParam(UUID.randomUUID().toString(), "isFileOrMessageForSecuFormFromSubmittingSessionPermissionChecker")).isFalse();
        // The configured recipient's email is accepted; the sender's own email is refused because
        // the sender was never added as a recipient.
        assertThat(authz.checkParam(recipient.getEmail(), "isValidRecipientForSecuFormFromSubmittingSessionPermissionChecker")).isTrue();
        assertThat(authz.checkParam(formSender.getEmail(), "isValidRecipientForSecuFormFromSubmittingSessionPermissionChecker")).isFalse();

        // the form's sender logged in as such in the same session is no submitting session
        LoggedIn.as(formSender, List.of("ROLE_ANONYMOUS", "ROLE_UI_USER", "ROLE_SENDER"));
        // The session attribute is still set, but the added UI roles alone turn both answers to
        // false.
        assertThat(authz.checkMethod("isSecuFormSubmittingSessionPermissionChecker")).isFalse();
        assertThat(authz.checkParam(formShare[0], "isShareForSecuFormFromSubmittingSessionPermissionChecker")).isFalse();
    }

    @Test
    void aSubmitBoxSessionReachesTheSubmissionOfItsSubmitTicketOnly() {
        User boxOwner = user("box-owner");
        User submitter = user("submitter");
        User other = user("other");
        // The ticket uuid is returned at 0 and the share uuid at 1. The share is linked to the
        // submitter only as its creator, and the submit box checker accepts it for the submitter's
        // session and refuses it for another user's.
        String[] ticketAndShare = transactionTemplate.execute(_ -> {
            SubmitBox box = new SubmitBox(entityManager.find(User.class, boxOwner.getId()), "box" + run);
            entityManager.persist(box);
            SubmitTicket ticket = new SubmitTicket(0L);
            ticket.setSubmitBox(box);
            ticket.setSender(entityManager.find(User.class, submitter.getId()));
            entityManager.persist(ticket);
            SubmitShare share = new SubmitShare(UUID.randomUUID().toString(), 10, 0L);
            share.setCreatedBy(submitter.getUuid());
            entityManager.persist(share);
            return new String[] {ticket.getUuid(), share.getUuid()};
        });
        // The submit box form comes from the manager rather than being created here.
        ISecuForm submitBoxForm = secuFormManager.getSubmitBoxSecuForm();
        inSubmittingSession(submitter, submitBoxForm);

        assertThat(authz.checkMethod("isSecuFormSubmittingSessionPermissionChecker")).isTrue();
        // For a SUBMITBOX mail, the secuFormIdentifier carries the ticket uuid, not a form uuid.
        assertThat(authz.checkParam(mail(DRAVANIXMail.MailType.SUBMITBOX, ticketAndShare[0]),
                "isSubmitBoxSecuFormSubmittingSessionPermissionChecker")).isTrue();
        // Sending the submit box form as a SECUFORM mail is refused.
        assertThat(authz.checkParam(mail(DRAVANIXMail.MailType.SECUFORM, submitBoxForm.getUuid()),
                "isSecuFormFromSubmittingSessionPermissionChecker")).isFalse();
        assertThat(authz.checkParam(ticketAndShare[1], "isShareForSubmitBoxSecuFormFromSubmittingSessionPermissionChecker")).isTrue();
        assertThat(authz.checkParam(ticketAndShare[1], "isShareForSecuFormFromSubmittingSessionPermissionChecker")).isFalse();
        // The box's owner counts as a valid recipient of the submission, and an unrelated user
        // does not.
        assertThat(authz.checkParam(boxOwner.getEmail(), "isValidRecipientForSubmitBoxSecuFormFromSubmittingSessionPermissionChecker")).isTrue();
        assertThat(authz.checkParam(other.getEmail(), "isValidRecipientForSubmitBoxSecuFormFromSubmittingSessionPermissionChecker")).isFalse();

        // another sender's submit box session reaches neither the ticket nor the share
        inSubmittingSession(other, submitBoxForm);
        assertThat(authz.checkParam(mail(DRAVANIXMail.MailType.SUBMITBOX, ticketAndShare[0]),
                "isSubmitBoxSecuFormSubmittingSessionPermissionChecker")).isFalse();
        assertThat(authz.checkParam(ticketAndShare[1], "isShareForSubmitBoxSecuFormFromSubmittingSessionPermissionChecker")).isFalse();
    }

    /**
     * The session as a submission ticket leaves it: logged in as the user with ROLE_ANONYMOUS
     * only, the permitted form in the session.
     */
    private void inSubmittingSession(User user, ISecuForm form) {
        // Only ROLE_ANONYMOUS is granted. Adding any UI role makes the session an ordinary login,
        // as the first test shows.
        LoggedIn.as(user, List.of("ROLE_ANONYMOUS"));
        MockHttpSession session = new MockHttpSession();
        // The session attribute that names the one form this session may act for.
        session.setAttribute("dravanix.permitted.secuform.uuid", form.getUuid());
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setSession(session);
        // Binds the request to the current thread, so any code on this thread that reads
        // RequestContextHolder sees the session with the permitted form.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
    }

    /**
     * Builds the mail wrapper the mail checkers take. The identifier is either a form uuid or a
     * ticket uuid, depending on the type, and may be null.
     */
    private static MailRESTWrapper mail(DRAVANIXMail.MailType type, String secuFormIdentifier) {
        MailREST mail = new MailREST();
        mail.setType(type);
        mail.setSecuFormIdentifier(secuFormIdentifier);
        return new MailRESTWrapper(mail);
    }

    /**
     * Must be called inside a transaction, since it persists through the entity manager. The file
     * is attached by the share's id and gets the share's creator.
     */
    private String file(DeliveryShare share) {
        FileNode file = new FileNode("form-" + run + ".pdf", 100L, System.currentTimeMillis());
        file.setShareId(share.getId());
        file.setState(3);
        file.setCreatedBy(share.getCreatedBy());
        entityManager.persist(file);
        return file.getUuid();
    }

    /**
     * Saves a member of GROUP_EMPLOYEE in its own transaction, named "authz-<name>-<run>" with a
     * matching example.org address.
     */
    private User user(String name) {
        return transactionTemplate.execute(_ -> {
            User user = new User("authz-" + name + "-" + run, "authz-" + name + "-" + run + "@example.org");
            user.setPasswordHash("hash of " + name);
            user.addGroup(userGroupRepository.findByName("GROUP_EMPLOYEE"));
            return userRepository.save(user);
        });
    }
}
