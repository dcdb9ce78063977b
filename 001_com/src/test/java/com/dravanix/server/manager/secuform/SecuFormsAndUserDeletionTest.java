/*
 * Runs two integration tests against the full application context. The first builds a SecuForm as
 * a root administrator, adds a custom field and a recipient, and uploads background images over
 * the REST API. The second deletes a user who owns a delivery share. Each user is saved in its own
 * transaction through user(). logInAs() then places that user in the security context with role
 * names read back from the database. Usernames, e-mails and the form name carry the per-instance
 * run suffix, so each instance works with values not used before.
 */
package com.dravanix.server.manager.secuform;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dravanix.IntegrationTest;
import com.dravanix.LoggedIn;
import com.dravanix.model.IRole;
import com.dravanix.model.ISecuForm;
import com.dravanix.model.ISecuFormCustomField;
import com.dravanix.model.ISecuFormRecipient;
import com.dravanix.server.manager.user.DeleteUser;
import com.dravanix.server.model.DeliveryShare;
import com.dravanix.server.model.SecuForm;
import com.dravanix.server.model.SecuFormRecipient;
import com.dravanix.server.model.ShareMembership;
import com.dravanix.server.model.User;
import com.dravanix.server.model.customfield.CustomFieldRecipients;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.server.persistence.user.IUserRepository;

import jakarta.persistence.EntityManager;

import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.WebApplicationContext;

/**
 * A SecuForm with a custom field, a recipient and a background image, and deleting a user with
 * the shares they own.
 */
class SecuFormsAndUserDeletionTest extends IntegrationTest {

    @Autowired
    private ISecuFormManager secuFormManager;
    @Autowired
    private WebApplicationContext context;
    @Autowired
    private DeleteUser deleteUser;
    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private IUserGroupRepository userGroupRepository;
    @Autowired
    private IDeliveryShareRepository deliveryShareRepository;
    @Autowired
    private EntityManager entityManager;
    @Autowired
    private TransactionTemplate transactionTemplate;

    /**
     * Eight characters of a random UUID, appended to every name and e-mail this class creates, for
     * example "leaving-" followed by these eight characters.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);

    @AfterEach
    void logOut() {
        // Removes whatever authentication a test left in the thread's security context, so no
        // login carries over into the next test.
        SecurityContextHolder.clearContext();
    }

    @Test
    void aSecuFormKeepsItsFieldRecipientAndBackgroundAndRefusesAnSvgWithScript() throws Exception {
        // The GROUP_ROOT member logged in here is passed as the creator of the form below; the
        // recipient is only stored and is never logged in.
        User admin = logInAs("admin", "GROUP_ROOT");
        User recipient = user("recipient", "GROUP_EMPLOYEE");
        ISecuForm form = secuFormManager.createSecuForm("Contact " + run, admin);
        CustomFieldRecipients department = new CustomFieldRecipients();
        department.setName("Department");
        // The field is attached by the form's UUID. Reading the fields back by the same UUID shows
        // it was stored under this form, as its single field, named Department.
        secuFormManager.createOrUpdateCustomfield(department, form.getUuid());
        assertThat(secuFormManager.getCustomfieldsBySecuForm(form.getUuid())).extracting(ISecuFormCustomField::getName)
                .containsExactly("Department");

        SecuFormRecipient formRecipient = new SecuFormRecipient();
        formRecipient.setUser(recipient);
        // Only the user is set on the recipient. The read-back compares user UUIDs, so the check
        // does not depend on object identity.
        secuFormManager.createOrUpdateSecuFormRecipient(formRecipient, form.getUuid());
        assertThat(secuFormManager.getRecipientsBySecuForm(form.getUuid())).extracting(ISecuFormRecipient::getUser)
                .extracting(user -> user.getUuid()).containsExactly(recipient.getUuid());

        // Requests go through MockMvc against the whole web context, and each upload targets the
        // form's background static file.
        MockMvc mockMvc = LoggedIn.mockMvc(context);
        String backgroundPath = "/api/2/secuform/" + form.getUuid() + "/staticfile/background";
        // An SVG with a plain script element must be refused with HTTP 400 and exactly this error
        // text.
        mockMvc.perform(multipart(backgroundPath).file(svg("evil.svg", "<svg><script>alert(1)</script></svg>")))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("The SVG image contains scripts or other active content and cannot be used."));
        // The same refusal must hold when the script element carries a namespace prefix, so a
        // check on the bare element name alone would not satisfy this request.
        mockMvc.perform(multipart(backgroundPath).file(svg("prefixed.svg",
                        "<svg:svg xmlns:svg=\"http://www.w3.org/2000/svg\"><svg:script>init()</svg:script></svg:svg>")))
                .andExpect(status().isBadRequest());
        // An SVG holding only a circle is accepted, and the response echoes its file name.
        mockMvc.perform(multipart(backgroundPath).file(svg("calm.svg", "<svg><circle r=\"4\"/></svg>")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.fileName").value("calm.svg"));
        // The background file is reached inside a transaction, while the form entity is still
        // managed. The stored name must be calm.svg, which shows that neither refused upload
        // replaced it.
        String background = transactionTemplate.execute(_ -> ((SecuForm) secuFormManager.getSecuFormByUuid(form.getUuid()))
                .getBackgroundFile().getName());
        assertThat(background).isEqualTo("calm.svg");
    }

    @Test
    void aDeletedUserLeavesNoAccountAndNoShareBehind() {
        // An administrator is logged in to carry out the deletion; the returned user is not
        // needed.
        logInAs("deleting-admin", "GROUP_ROOT");
        User leaving = user("leaving", "GROUP_EMPLOYEE");
        // The share is built by hand in one transaction. The leaving user, re-read through the
        // entity manager so that it is managed, becomes the owning member, and the membership is
        // persisted next to the share. Only the share's UUID leaves the transaction.
        String shareUuid = transactionTemplate.execute(_ -> {
            DeliveryShare share = new DeliveryShare(UUID.randomUUID().toString(), 10, 0L);
            share.setCreatedBy(leaving.getUuid());
            ShareMembership owner = new ShareMembership();
            owner.setShare(share);
            owner.setShareMember(entityManager.find(User.class, leaving.getId()));
            owner.setOwner(true);
            share.getShareMemberships().add(owner);
            share.setOwner(owner);
            entityManager.persist(share);
            entityManager.persist(owner);
            return share.getUuid();
        });

        // Called with false as the second argument. Afterwards neither the account nor the share
        // it owned may be found by UUID.
        deleteUser.deleteUser(leaving.getUuid(), false);

        assertThat(userRepository.findByUuid(leaving.getUuid())).isNull();
        assertThat(deliveryShareRepository.findByUuid(shareUuid)).isNull();
    }

    /**
     * Builds a multipart part named file with the SVG media type. The text is encoded in the
     * platform default charset, which gives one byte per character for these ASCII samples.
     */
    private static MockMultipartFile svg(String name, String content) {
        return new MockMultipartFile("file", name, "image/svg+xml", content.getBytes());
    }

    /**
     * Saves a user with the run-suffixed name and e-mail, a placeholder password hash and English
     * as language. The group is looked up by name, not created.
     */
    private User user(String name, String group) {
        return transactionTemplate.execute(_ -> {
            User user = new User(name + "-" + run, name + "-" + run + "@example.org");
            user.setPasswordHash("hash of " + name);
            user.setLanguage("en");
            user.addGroup(userGroupRepository.findByName(group));
            return userRepository.save(user);
        });
    }

    /**
     * Creates the user, then logs it in with role names taken from a copy loaded inside a
     * transaction, so the roles are read while the entity is managed. The saved user is returned
     * for use as an actor or owner.
     */
    private User logInAs(String name, String group) {
        User user = user(name, group);
        LoggedIn.as(user, transactionTemplate.execute(_ -> entityManager.find(User.class, user.getId()).getRoles().stream()
                .map(IRole::getName).toList()));
        return user;
    }
}
