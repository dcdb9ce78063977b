/*
 * Drives the SecuForm custom-field and recipient endpoints under /api/2/secuform/{uuid} through
 * MockMvc as a logged-in administrator, checking both what each POST, GET and DELETE answers and
 * what a later read shows. Each test makes a fresh form through the form manager and fresh users
 * in their own transactions, all suffixed with the run string so names and addresses do not
 * collide with stored data. The before-each hook must come first: it builds the MockMvc and
 * persists the admin whom form() names as the form's creator. The after-each hook clears the
 * security context so the login does not reach other tests.
 */
package com.dravanix.server.rest.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dravanix.IntegrationTest;
import com.dravanix.LoggedIn;
import com.dravanix.model.ISecuForm;
import com.dravanix.server.manager.secuform.ISecuFormManager;
import com.dravanix.server.model.SecuForm;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.user.IUserGroupRepository;

import com.jayway.jsonpath.JsonPath;

import jakarta.persistence.EntityManager;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.WebApplicationContext;

/**
 * The custom fields and recipients of a SecuForm as its administrator edits them through the
 * REST API; the answers name recipients by their identity only.
 */
class SecuFormSettingsApiTest extends IntegrationTest {

    @Autowired
    private WebApplicationContext context;
    @Autowired
    private ISecuFormManager secuFormManager;
    @Autowired
    private IUserGroupRepository userGroupRepository;
    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private EntityManager entityManager;

    /**
     * Eight characters of a random UUID, drawn per test instance; JUnit makes a new instance for
     * each test method by default, so every test gets its own user names and addresses.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);
    private MockMvc mockMvc;
    private User admin;

    @BeforeEach
    void logInAsAdministrator() {
        mockMvc = LoggedIn.mockMvc(context);
        // The administrator has to exist before form() runs, because every form made here names it
        // as creator.
        admin = user("admin", "GROUP_ADMIN");
        LoggedIn.as(admin, List.of("ROLE_ADMIN"));
    }

    @AfterEach
    void logOut() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void theCustomFieldsAreReplacedAsAWholeListAndDeletedOneByOne() throws Exception {
        // Each test works on its own new form, so the field list starts empty.
        String path = "/api/2/secuform/" + form().getUuid() + "/customfield";
        User sales = user("sales", "GROUP_EMPLOYEE");

        // The first save posts a one-element list without a uuid, so the field is created; its
        // recipient is named only by email, and the answer must resolve it to the user's uuid
        // while leaving out role names.
        String created = saveFields(path, """
                [{"customField": {"type": "CustomFieldRecipients", "name": "Department", "required": true, "selectValues": [
                    {"value": "Sales", "position": 0, "secuFormRecipients": [{"user": {"email": "%s"}}]}]}}]"""
                .formatted(sales.getEmail()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[0].customField.type").value("CustomFieldRecipients"))
                .andExpect(jsonPath("$[0].customField.selectValues[0].secuFormRecipients[0].user.uuid").value(sales.getUuid()))
                .andExpect(jsonPath("$[0].customField.selectValues[0].secuFormRecipients[0].user.roleNames").doesNotExist())
                .andReturn().getResponse().getContentAsString();
        // The uuid the server assigned is the handle for the update, the single GET and the DELETE
        // below.
        String department = JsonPath.read(created, "$[0].customField.uuid");

        // the stored field is renamed, gets the group instead of the user, and a second field joins it
        String saved = saveFields(path, """
                [{"customField": {"uuid": "%s", "name": "Team", "selectValues": [
                    {"value": "Support", "position": 0, "secuFormRecipients": [{"group": {"name": "GROUP_EMPLOYEE"}}]}]}},
                 {"customField": {"type": "CustomFieldRecipients", "name": "Topic", "selectValues": []}}]""".formatted(department))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        // Posting the stored uuid updates that field in place rather than adding a new one, so the
        // first element of the answer keeps the same uuid.
        assertThat(JsonPath.<String>read(saved, "$[0].customField.uuid")).isEqualTo(department);
        // A fresh GET confirms the rename, that the old select value Sales was replaced rather
        // than kept beside Support, and that the recipient is now the group.
        mockMvc.perform(get(path + "/" + department)).andExpect(status().isOk())
                .andExpect(jsonPath("$.customField.name").value("Team"))
                .andExpect(jsonPath("$.customField.selectValues[*].value", contains("Support")))
                .andExpect(jsonPath("$.customField.selectValues[0].secuFormRecipients[0].group.name").value("GROUP_EMPLOYEE"));
        // a field of a type no field can be made as, and a recipient who does not exist, are refused
        saveFields(path, """
                [{"customField": {"type": "CustomFieldNothing", "name": "Odd", "selectValues": []}}]""")
                .andExpect(status().isBadRequest());
        // The address is built from run, so no account with it exists, and the whole list is
        // refused with 400.
        saveFields(path, """
                [{"customField": {"type": "CustomFieldRecipients", "name": "Odd", "selectValues": [
                    {"value": "Nobody", "position": 0, "secuFormRecipients": [{"user": {"email": "nobody-%s@example.org"}}]}]}}]"""
                .formatted(run))
                .andExpect(status().isBadRequest());
        // a list that names a field the form does not have is refused and deletes none of the fields it leaves out
        saveFields(path, """
                [{"customField": {"uuid": "%s", "name": "Team", "selectValues": []}},
                 {"customField": {"uuid": "%s", "name": "Gone", "selectValues": []}}]""".formatted(department, UUID.randomUUID()))
                .andExpect(status().isBadRequest());

        // Deleting the first field leaves only Topic, which also shows that none of the refused
        // lists above added a field or removed one.
        mockMvc.perform(delete(path + "/" + department)).andExpect(status().isOk());
        mockMvc.perform(get(path)).andExpect(status().isOk())
                .andExpect(jsonPath("$[*].customField.name", contains("Topic")));
    }

    @Test
    void recipientsAreAddedListedAndRemovedAndALevel20FormTakesOnlyEndToEndRecipients() throws Exception {
        // The form entity is kept, because its id is needed to raise the security level later.
        SecuForm form = form();
        String path = "/api/2/secuform/" + form.getUuid() + "/recipient";
        User clerk = user("clerk", "GROUP_EMPLOYEE");

        // The recipient is named by username alone; the answer fills in the user's email and omits
        // the language.
        String added = addRecipient(path, "{\"recipient\": {\"user\": {\"username\": \"" + clerk.getUsername() + "\"}}}")
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.recipient.user.email").value(clerk.getEmail()))
                .andExpect(jsonPath("$.recipient.user.language").doesNotExist())
                .andReturn().getResponse().getContentAsString();
        // This uuid is both what the list must contain and the key of the DELETE.
        String recipient = JsonPath.read(added, "$.recipient.uuid");
        // An unknown username is refused with 400, and the list that follows shows nothing was
        // added.
        addRecipient(path, "{\"recipient\": {\"user\": {\"username\": \"nobody-" + run + "\"}}}").andExpect(status().isBadRequest());
        mockMvc.perform(get(path)).andExpect(status().isOk())
                .andExpect(jsonPath("$[*].recipient.uuid", contains(recipient)));

        mockMvc.perform(delete(path + "/" + recipient)).andExpect(status().isOk());
        // $.length() counts the elements of the returned array, so 0 means the delete emptied the
        // recipient list.
        mockMvc.perform(get(path)).andExpect(jsonPath("$.length()").value(0));

        // The level is set on the entity in its own committed transaction, outside the API; at 20
        // the same clerk, now named by uuid, is refused with E2EDisabledException in the error
        // body.
        transactionTemplate.executeWithoutResult(_ -> entityManager.find(SecuForm.class, form.getId()).setSecurityLevel(20));
        addRecipient(path, "{\"recipient\": {\"user\": {\"uuid\": \"" + clerk.getUuid() + "\"}}}")
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.error.error").value("E2EDisabledException"));
        // The refused add leaves the list empty.
        mockMvc.perform(get(path)).andExpect(jsonPath("$.length()").value(0));
    }

    /**
     * Both posting helpers send the body as JSON to the given path and differ only in name.
     */
    private ResultActions saveFields(String path, String body) throws Exception {
        return mockMvc.perform(post(path).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    private ResultActions addRecipient(String path, String body) throws Exception {
        return mockMvc.perform(post(path).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    /**
     * Creates the form through the manager with a random eight-character suffix on its name,
     * casting the result to the SecuForm entity whose id the security-level change looks up.
     */
    private SecuForm form() {
        ISecuForm form = secuFormManager.createSecuForm("Contact " + UUID.randomUUID().toString().substring(0, 8), admin);
        return (SecuForm) form;
    }

    /**
     * Persists a user named name-run with a matching example.org address in its own transaction,
     * in the group found by name, so the API calls after it can see the committed row.
     */
    private User user(String name, String group) {
        return transactionTemplate.execute(_ -> {
            User user = new User(name + "-" + run, name + "-" + run + "@example.org");
            user.setPasswordHash("hash of " + name);
            user.setLanguage("en");
            user.addGroup(userGroupRepository.findByName(group));
            entityManager.persist(user);
            return user;
        });
    }
}
