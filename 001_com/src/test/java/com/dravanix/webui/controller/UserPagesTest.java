/*
 * Drives the user administration, own-settings, sign-up and activation pages through MockMvc, then
 * reads stored users, queued mails, process tickets and audit events directly from the
 * repositories and database. Each test stores its own users with a random run suffix in their
 * names, so repeated runs against one database don't collide, and logs in through LoggedIn with
 * the roles read back from the stored user. keepSetting records each configuration key a test
 * changes, and restore writes those values back after the test. The highest audit id taken before
 * each test limits what auditedChanges reads, and MessagePageTest.show turns each redirect to the
 * message page into the message shown there.
 */
package com.dravanix.webui.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dravanix.IntegrationTest;
import com.dravanix.LoggedIn;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.dto.UserDTO;
import com.dravanix.model.IRole;
import com.dravanix.model.IUserGroup;
import com.dravanix.server.model.User;
import com.dravanix.server.notification.EmailNotification;
import com.dravanix.server.persistence.misc.IEmailNotificationRepository;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.webui.controller.MessageController.MessageView;
import com.dravanix.webui.controller.process.BaseProcessController;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.validation.BindingResult;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * The legacy user pages: an administrator creates a user (whose account data is mailed) and edits
 * it, and an invalid form saves nothing; users change their own settings, where a new address is
 * only taken over when its owner follows the mailed link; and visitors sign up while the
 * configuration allows it and activate their account by the mailed link.
 */
class UserPagesTest extends IntegrationTest {

    /**
     * The password every stored user gets; the settings test must send it as the current password
     * for its changes to be saved.
     */
    private static final String PASSWORD = "Old-Secret!pass1";
    /**
     * Used for every new password; the mismatch case appends one character to it for the retyped
     * field.
     */
    private static final String NEW_PASSWORD = "N3w-Secret!pass";

    @Autowired
    private WebApplicationContext context;
    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private IUserGroupRepository userGroupRepository;
    @Autowired
    private IEmailNotificationRepository emailNotificationRepository;
    @Autowired
    private IConfigManager configManager;
    @Autowired
    private PasswordEncoder passwordEncoder;
    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Eight characters of a random UUID; with JUnit's default of a new instance per test method,
     * each test gets its own suffix for usernames and addresses.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);
    /**
     * Holds the value each key had when keepSetting was called; restore writes them back, which
     * also undoes later direct saveValue calls to the same key, as in the sign-up test.
     */
    private final Map<String, Serializable> savedSettings = new HashMap<>();
    private MockMvc mockMvc;
    private long lastEventBefore;

    @BeforeEach
    void setUp() {
        // logged-in pages expect the session the login left
        mockMvc = MockMvcBuilders.webAppContextSetup(context).defaultRequest(get("/").session(new MockHttpSession())).build();
        // Events with a higher id are the ones this test causes; COALESCE gives 0 when the table
        // is empty, so every event counts then.
        lastEventBefore = jdbcTemplate.queryForObject("SELECT COALESCE(MAX(ID), 0) FROM AUDITEVENT", Map.of(), Long.class);
    }

    @AfterEach
    void restore() {
        // An AfterEach method runs even when the test failed, so a changed sign-up or email
        // setting does not carry over into other tests.
        savedSettings.forEach(configManager::saveValue);
        // Removes the authentication that LoggedIn or the sign-up test placed on this thread.
        SecurityContextHolder.clearContext();
    }

    @Test
    void anAdministratorCreatesAUserAndEditsIt() throws Exception {
        logIn(storeUser("admin", "GROUP_ADMIN"));
        String address = "created-" + run + "@example.org";

        // action=new asks for a blank form: a DTO without uuid, preset with a default group that
        // the created user is later expected to get.
        MvcResult form = mockMvc.perform(get("/webui/admin/createOrEditUser.html").param("action", "new"))
                .andExpect(status().isOk()).andReturn();
        assertThat(form.getResponse().getForwardedUrl()).isEqualTo(DRAVANIXModelAndView.MAIN_TEMPLATE);
        UserDTO blank = (UserDTO) form.getModelAndView().getModel().get("user");
        assertThat(blank.getUuid()).isNull();
        // Only the first preset group is taken; the stored user must end up with exactly that one.
        String defaultGroup = blank.getGroups().iterator().next().getName();
        assertThat(form.getModelAndView().getModel().get("passwordRegex")).isNotNull();

        // an invalid address and a mistyped password save nothing and come back as field errors
        Map<String, Object> invalid = mockMvc.perform(post("/webui/admin/createOrEditUser.html").param("email", "no-address")
                        .param("newPassword", NEW_PASSWORD).param("newPasswordRetyped", NEW_PASSWORD + "x"))
                .andExpect(status().isOk()).andReturn().getModelAndView().getModel();
        BindingResult errors = (BindingResult) invalid.get("errors");
        assertThat(errors.getFieldError("email").getCode()).isEqualTo("email.invalid");
        assertThat(errors.getFieldError("newPasswordRetyped").getCode()).isEqualTo("password.retyped.mismatch");
        // Looked up by the submitted address as username, the same lookup the sign-up test uses
        // for the user it creates.
        assertThat(userRepository.existsByUsername("no-address")).isFalse();

        // No userUuid means a new user; sendUserData asks for the account mail whose subject is
        // checked below.
        String created = mockMvc.perform(post("/webui/admin/createOrEditUser.html").param("email", address)
                        .param("firstName", "Erika").param("phone", "0171 1234567").param("sendUserData", "true"))
                .andExpect(status().is3xxRedirection()).andReturn().getResponse().getRedirectedUrl();
        assertThat(created).startsWith("/webui/admin/listUsers.html?userUuid=");
        // The new user's uuid is read back from the redirect to the user list.
        String uuid = UriComponentsBuilder.fromUriString(created).build().getQueryParams().getFirst("userUuid");
        // Read inside a transaction so the groups can be reached from the loaded entity.
        transactionTemplate.executeWithoutResult(_ -> {
            User user = (User) userRepository.findByUuid(uuid);
            assertThat(user.getEmail()).isEqualTo(address);
            assertThat(user.getFirstName()).isEqualTo("Erika");
            // The submitted local number comes back stored in international form, so the expected
            // value differs from the one posted.
            assertThat(user.getPhone()).isEqualTo("+491711234567");
            assertThat(user.getGroups()).extracting(IUserGroup::getName).containsExactly(defaultGroup);
        });
        assertThat(mailsTo(address)).extracting(EmailNotification::getSubject).contains("Your account");

        // the edit: the stored user is loaded by its uuid, changed, obliged to a second factor and to
        // a new password, and the change is audited
        Map<String, Object> edit = mockMvc.perform(get("/webui/admin/createOrEditUser.html").param("userUuid", uuid))
                .andExpect(status().isOk()).andReturn().getModelAndView().getModel();
        assertThat(((UserDTO) edit.get("user")).getFirstName()).isEqualTo("Erika");
        // The edit page lists the user's uuid and the current second-factor flag among its items;
        // a fresh user starts with the flag false.
        assertThat(items(edit)).containsEntry("MODEL_USERID", uuid).containsEntry("tfaObligated", false);
        // Posting with a userUuid edits that user instead of creating one.
        mockMvc.perform(post("/webui/admin/createOrEditUser.html").param("userUuid", uuid).param("firstName", "Erika Maria")
                        .param("forceNewPassword", "true").param("tfaObligated", "true"))
                .andExpect(status().is3xxRedirection());
        transactionTemplate.executeWithoutResult(_ -> {
            User user = (User) userRepository.findByUuid(uuid);
            assertThat(user.getFirstName()).isEqualTo("Erika Maria");
            assertThat(user.isTfaObligated()).isTrue();
            // A positive date shows a new password is now required; its exact value is not
            // checked.
            assertThat(user.getForceNewPasswordDate()).isPositive();
        });
        // The audit details name the changed fields, so FIRST_NAME must appear for the renamed
        // user.
        assertThat(auditedChanges("ACCOUNT_CHANGED", address)).contains("FIRST_NAME");
    }

    @Test
    void aUserChangesOwnSettingsAndConfirmsTheNewAddressByItsLink() throws Exception {
        // Allows the address to be changed for this test; restore puts the old value back.
        keepSetting("dravanix.email.modifiable", true);
        User user = storeUser("settings", "GROUP_EMPLOYEE");
        logIn(user);
        String newAddress = "moved-" + run + "@example.org";

        MvcResult page = mockMvc.perform(get("/webui/mySettings.html")).andExpect(status().isOk()).andReturn();
        assertThat(((UserDTO) page.getModelAndView().getModel().get("user")).getUuid()).isEqualTo(user.getUuid());
        // A fresh user has used no storage, and the page reports the address as modifiable,
        // matching the setting just saved.
        assertThat(items(page.getModelAndView().getModel())).containsEntry("MODEL_USERID", user.getUuid())
                .containsEntry("MODEL_USED_STORAGE_AS_LONG", 0L).containsEntry("modifiable", true);

        // a wrong current password saves nothing
        Map<String, Object> refused = mockMvc.perform(post("/webui/mySettings.html").param("firstName", "Refused")
                        .param("currentPassword", "wrong").param("newPassword", NEW_PASSWORD).param("newPasswordRetyped", NEW_PASSWORD))
                .andExpect(status().isOk()).andReturn().getModelAndView().getModel();
        assertThat(((BindingResult) refused.get("errors")).getFieldError("currentPassword").getCode()).isEqualTo("password.current.wrong");

        // One post renames the user, sets the language and password and requests the new address,
        // and it is only accepted with the password storeUser set.
        String saved = mockMvc.perform(post("/webui/mySettings.html").param("firstName", "Renamed").param("language", "de")
                        .param("email", newAddress).param("currentPassword", PASSWORD)
                        .param("newPassword", NEW_PASSWORD).param("newPasswordRetyped", NEW_PASSWORD))
                .andExpect(status().is3xxRedirection()).andReturn().getResponse().getRedirectedUrl();
        // The redirect carries the saved flag and the chosen language.
        assertThat(saved).startsWith("/webui/mySettings.html?saved=true&lang=de");
        transactionTemplate.executeWithoutResult(_ -> {
            User stored = (User) userRepository.findByUuid(user.getUuid());
            assertThat(stored.getFirstName()).isEqualTo("Renamed");
            assertThat(stored.getLanguage()).isEqualTo("de");
            // The encoder's matches is used because encoding the same password again need not give
            // the same hash.
            assertThat(passwordEncoder.matches(NEW_PASSWORD, stored.getPasswordHash())).isTrue();
            // the address waits for its confirmation
            assertThat(stored.getEmail()).isEqualTo(user.getEmail());
        });
        assertThat(auditedChanges("EMAIL_CHANGE_REQUESTED", user.getEmail())).contains(newAddress);
        assertThat(auditedChanges("ACCOUNT_CHANGED", user.getEmail())).contains("FIRST_NAME", "PASSWORD");
        // queryForObject throws unless exactly one row comes back, so this also requires a single
        // ticket for the user.
        String ticket = jdbcTemplate.queryForObject("SELECT UUID FROM PROCESSTICKET WHERE USERUUID = :user",
                Map.of("user", user.getUuid()), String.class);
        // Exactly one mail goes to the new address, and its content holds the ticket's uuid.
        assertThat(mailsTo(newAddress)).singleElement().satisfies(mail -> assertThat(mail.getContent()).contains(ticket));

        // the link, followed in the session of another user, changes nothing
        logIn(storeUser("other", "GROUP_EMPLOYEE"));
        // confirm gives each call a fresh session with only the ticket in it, so the logged-in
        // user is the only thing that differs from the next call.
        assertThat(confirm(ticket).getTitle()).isEqualTo("confirm.new.email.invalid.title");

        // followed by its owner, the address is taken over and the ticket is spent
        logIn(user);
        assertThat(confirm(ticket).getTitle()).isEqualTo("confirm.new.email.successful.title");
        assertThat(userRepository.findByUuid(user.getUuid()).getEmail()).isEqualTo(newAddress);
        // The user object still holds the old address, so this finds events naming the old
        // address; their details must now also contain the new one.
        assertThat(auditedChanges("ACCOUNT_CHANGED", user.getEmail())).contains(newAddress);
        // The spent ticket's row is gone, so the same link cannot confirm a second time.
        assertThat(jdbcTemplate.queryForList("SELECT UUID FROM PROCESSTICKET WHERE UUID = :uuid", Map.of("uuid", ticket), String.class))
                .isEmpty();
    }

    @Test
    void aVisitorSignsUpWhileTheConfigurationAllowsIt() throws Exception {
        // An anonymous authentication stands for a visitor, so no logged-in user is in the context
        // for the sign-up pages.
        SecurityContextHolder.getContext().setAuthentication(new AnonymousAuthenticationToken("key", "anonymousUser",
                AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS")));
        String address = "signed-up-" + run + "@example.org";

        // Recorded before the direct save below, so restore sets sign-up back to what it was
        // before the test.
        keepSetting("dravanix.signUp.enabled", false);
        // With sign-up disabled, the page answers with a redirect to the message page instead of
        // the form.
        String disabled = mockMvc.perform(get("/webui/signUp.html")).andReturn().getResponse().getRedirectedUrl();
        assertThat(MessagePageTest.show(mockMvc, disabled).getTitle()).isEqualTo("message.title.signUp.disabled");

        configManager.saveValue("dravanix.signUp.enabled", true);
        Map<String, Object> form = mockMvc.perform(get("/webui/signUp.html")).andExpect(status().isOk())
                .andReturn().getModelAndView().getModel();
        assertThat(form).containsEntry("isSignUpPage", true).containsKeys("passwordRegex", "randomMail");

        // The expected captcha answer is placed in the session by hand, and the posted kaptcha
        // field is compared with it.
        MockHttpSession session = new MockHttpSession();
        session.setAttribute("KAPTCHA_SESSION_KEY", "k4ptch4");
        Map<String, Object> wrongCaptcha = mockMvc.perform(post("/webui/signUp.html").session(session)
                        .param("user.email", address).param("user.newPassword", NEW_PASSWORD)
                        .param("user.newPasswordRetyped", NEW_PASSWORD).param("kaptcha", "wrong"))
                .andExpect(status().isOk()).andReturn().getModelAndView().getModel();
        assertThat(((BindingResult) wrongCaptcha.get("errors")).getFieldError("kaptcha").getCode()).isEqualTo("kaptcha.invalid");
        assertThat(userRepository.existsByUsername(address)).isFalse();

        // Set again so the second attempt does not depend on what the first one left in the
        // session.
        session.setAttribute("KAPTCHA_SESSION_KEY", "k4ptch4");
        // German request locale and no language field: the stored user's language is expected to
        // come from the locale.
        String signedUp = mockMvc.perform(post("/webui/signUp.html").session(session).locale(java.util.Locale.GERMAN)
                        .param("user.email", address).param("user.newPassword", NEW_PASSWORD)
                        .param("user.newPasswordRetyped", NEW_PASSWORD).param("kaptcha", "k4ptch4"))
                .andReturn().getResponse().getRedirectedUrl();
        MessageView shown = MessagePageTest.show(mockMvc, signedUp);
        assertThat(shown.getTitle()).isEqualTo("message.title.signUp.successful");
        transactionTemplate.executeWithoutResult(_ -> {
            User user = (User) userRepository.findByUsername(address);
            assertThat(user.getLanguage()).isEqualTo("de");
            assertThat(passwordEncoder.matches(NEW_PASSWORD, user.getPasswordHash())).isTrue();
            // Only that some group was assigned is checked, not which one.
            assertThat(user.getGroups()).extracting(IUserGroup::getName).isNotEmpty();
        });
        assertThat(mailsTo(address)).extracting(EmailNotification::getSubject).contains("Activate your account");

        // the mailed link activates the account; a wrong key only shows the message page
        Matcher link = Pattern.compile("/webui/activateUser\\.html\\?userUuid=([\\w-]+)&(?:amp;)?key=([^\"&<\\s]+)")
                .matcher(mailsTo(address).getFirst().getContent());
        assertThat(link.find()).isTrue();
        assertThat(activate(link.group(1), "wrong").getTitle()).isEqualTo("message.title.activation.key.invalid");
        // A wrong key leaves the state unchanged, while the right key sets it to 40, the same
        // state storeUser gives its users.
        assertThat(userRepository.findByUsername(address).getState()).isNotEqualTo(40);
        assertThat(activate(link.group(1), link.group(2)).getTitle()).isEqualTo("message.title.activation.successful");
        assertThat(userRepository.findByUsername(address).getState()).isEqualTo(40);
    }

    /**
     * Calls the activation link with the given key and answers the message its redirect leads to.
     */
    private MessageView activate(String userUuid, String key) throws Exception {
        String redirect = mockMvc.perform(get("/webui/activateUser.html").param("userUuid", userUuid).param("key", key))
                .andReturn().getResponse().getRedirectedUrl();
        return MessagePageTest.show(mockMvc, redirect);
    }

    /**
     * Opens the confirmation page in a session that followed the ticket's link, which the start
     * page of the link leaves with the ticket's uuid, and answers the message it redirects to.
     */
    private MessageView confirm(String ticket) throws Exception {
        MockHttpSession session = new MockHttpSession();
        // A fresh session per call, holding only the ticket uuid and nothing else.
        session.setAttribute(BaseProcessController.PROCESS_TICKET_UUID_ATTRIBUTE_NAME, ticket);
        String redirect = mockMvc.perform(get("/webui/confirmNewEmail.html").session(session))
                .andReturn().getResponse().getRedirectedUrl();
        return MessagePageTest.show(mockMvc, redirect);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> items(Map<String, Object> model) {
        // The pages put their page data in a map under items; the cast is unchecked because the
        // model holds plain Objects.
        return (Map<String, Object>) model.get("items");
    }

    private void keepSetting(String key, Serializable value) {
        // Keeps the current value before overwriting it, so restore can put it back.
        savedSettings.put(key, configManager.findValue(key));
        configManager.saveValue(key, value);
    }

    /**
     * Stores a user named name-run with PASSWORD, language en, state 40 and the one given group,
     * in its own transaction, and answers the saved entity.
     */
    private User storeUser(String name, String groupName) {
        String username = name + "-" + run;
        return transactionTemplate.execute(_ -> {
            User user = new User(username, username + "@example.org");
            user.setPasswordHash(passwordEncoder.encode(PASSWORD));
            user.setLanguage("en");
            user.setState(40);
            user.addGroup(userGroupRepository.findByName(groupName));
            return userRepository.save(user);
        });
    }

    private void logIn(User user) {
        // The roles are read through the repository inside a transaction, since they are reached
        // through the stored user's associations.
        LoggedIn.as(user, transactionTemplate.execute(_ -> userRepository.findByUuid(user.getUuid()).getRoles().stream()
                .map(IRole::getName).toList()));
    }

    private List<EmailNotification> mailsTo(String address) {
        // Filters every stored notification in memory by recipient; the run suffix in each address
        // keeps other tests' mails out.
        return transactionTemplate.execute(_ -> emailNotificationRepository.findAll().stream()
                .filter(mail -> address.equals(mail.getToAddress())).toList());
    }

    /**
     * The details of the events of the type about the account written since the test began, as
     * one text.
     */
    private String auditedChanges(String eventType, String affectedAccount) {
        // The LIKE pattern matches any event whose details mention the account anywhere, and the
        // id bound leaves out events from before the test; the rows are joined with newlines into
        // one text for contains checks.
        return String.join("\n", jdbcTemplate.queryForList(
                "SELECT DETAILS FROM AUDITEVENT WHERE ID > :id AND EVENTTYPE = :type AND DETAILS LIKE :account",
                Map.of("id", lastEventBefore, "type", eventType, "account", "%" + affectedAccount + "%"), String.class));
    }
}
