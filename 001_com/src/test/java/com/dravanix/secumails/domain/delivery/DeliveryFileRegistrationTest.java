/*
 * Checks that a file can be declared for a draft delivery only while the storage upload release
 * flag is on. With the flag off, the endpoint answers 404. Once the flag is turned on through a
 * property source placed first, the call returns a file UUID, an upload-part URL and a permit. The
 * file node then hangs under the share, and the storage upload row keeps only a SHA-256 hash of
 * that permit. Claiming the file with the size that arrived marks it stored with one segment of
 * that size, and claiming an unknown UUID is rejected.
 */
package com.dravanix.secumails.domain.delivery;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dravanix.IntegrationTest;
import com.dravanix.LoggedIn;
import com.dravanix.secumails.domain.delivery.application.ClaimUploadedDeliveryFile;
import com.dravanix.server.model.DeliveryShare;
import com.dravanix.server.model.FileNode;
import com.dravanix.server.model.ShareMembership;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.node.IFileNodeRepository;
import com.dravanix.storage.file.ClaimFile;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.persistence.EntityManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.WebApplicationContext;

/**
 * A file declared for a draft delivery is attached to its share and expected by the storage
 * domain under a permit; once uploaded, the delivery claims it with the size that arrived.
 */
class DeliveryFileRegistrationTest extends IntegrationTest {

    /**
     * Used both as the property key and as the name of the property source holding it, so cleanUp
     * can remove the source by that name.
     */
    private static final String FLAG = "dravanix.releaseFlags.secumails.uploadViaStorage.enabled";
    private static final ObjectMapper JSON = new ObjectMapper();

    @Autowired
    private WebApplicationContext context;
    @Autowired
    private ConfigurableEnvironment environment;
    @Autowired
    private ClaimUploadedDeliveryFile claimUploadedDeliveryFile;
    @Autowired
    private IFileNodeRepository fileNodeRepository;
    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private EntityManager entityManager;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * The suffix is chosen per test instance and keeps user names and emails from colliding with
     * other tests and runs.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);

    @AfterEach
    void cleanUp() {
        // Removing the source switches the flag off again for later tests; nothing happens if the
        // test never added it.
        environment.getPropertySources().remove(FLAG);
        SecurityContextHolder.clearContext();
    }

    @Test
    void aDeclaredFileIsAttachedToTheDraftAndClaimedWithTheSizeThatArrived() throws Exception {
        // The sender is committed in its own transaction before the share that refers to it is
        // created.
        User sender = transactionTemplate.execute(_ -> {
            User user = new User("declaring-" + run, "declaring-" + run + "@example.org");
            user.setPasswordHash("hash of declaring");
            entityManager.persist(user);
            return user;
        });
        String share = draft(sender);
        LoggedIn.as(sender, List.of("ROLE_SENDER"));
        MockMvc mockMvc = LoggedIn.mockMvc(context);
        // The declared contentLength of 1234 is the size the claim below repeats.
        String request = "{\"name\": \"report.pdf\", \"contentLength\": 1234, \"lastModified\": 0}";

        // With the flag still unset, the endpoint is hidden and answers 404.
        mockMvc.perform(post("/api/2/delivery/" + share + "/files").contentType(MediaType.APPLICATION_JSON).content(request))
                .andExpect(status().isNotFound());
        // addFirst gives this source precedence over every other property source, so the flag
        // reads true from here on.
        environment.getPropertySources().addFirst(new MapPropertySource(FLAG, Map.of(FLAG, "true")));
        JsonNode registered = JSON.readTree(mockMvc.perform(post("/api/2/delivery/" + share + "/files")
                        .contentType(MediaType.APPLICATION_JSON).content(request))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.encryption").doesNotExist())
                .andReturn().getResponse().getContentAsString());

        String file = registered.get("fileUuid").asText();
        // The part URL is derived from the returned file UUID.
        assertThat(registered.get("uploadPartUrl").asText()).isEqualTo("/api/storage/v1/files/" + file + "/upload/parts");
        transactionTemplate.executeWithoutResult(_ -> assertThat(fileNodeRepository.findByUuid(file).getParentUuid()).isEqualTo(share));
        // The stored hash must equal the lowercase hex SHA-256 of the permit's UTF-8 bytes, since
        // HexFormat.of() formats in lowercase.
        assertThat(jdbcTemplate.queryForObject("SELECT PERMITHASH FROM STORAGEUPLOAD WHERE FILEID = ?", String.class, file))
                .isEqualTo(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                        .digest(registered.get("uploadPermit").asText().getBytes(StandardCharsets.UTF_8))));

        // Claiming with the same 1234 bytes that were declared succeeds.
        assertThat(claimUploadedDeliveryFile.claim(file, 1234)).isInstanceOf(ClaimFile.Result.Claimed.class);
        transactionTemplate.executeWithoutResult(_ -> {
            FileNode claimed = (FileNode) fileNodeRepository.findByUuid(file);
            // After the claim the node is in state 3 and holds a single segment with the size that
            // arrived.
            assertThat(claimed.getState()).isEqualTo(3);
            assertThat(claimed.getSegments()).singleElement().satisfies(segment -> assertThat(segment.getContentLength()).isEqualTo(1234));
        });
        // A UUID that was never declared is refused with a Rejected record, compared by value.
        assertThat(claimUploadedDeliveryFile.claim(UUID.randomUUID().toString(), 1234))
                .isEqualTo(new ClaimFile.Result.Rejected("FILE_DOES_NOT_EXIST"));
    }

    /**
     * A draft delivery share (state 10) of the sender, who owns it.
     */
    private String draft(User sender) {
        return transactionTemplate.execute(_ -> {
            // The sender was loaded in another transaction, so it is looked up again to give the
            // membership a managed user.
            User owner = entityManager.find(User.class, sender.getId());
            DeliveryShare share = new DeliveryShare(UUID.randomUUID().toString(), 10, 0L);
            share.setCreatedBy(sender.getUuid());
            share.setCreatedDate(System.currentTimeMillis());
            share.setState(10);
            ShareMembership membership = new ShareMembership();
            membership.setShare(share);
            membership.setShareMember(owner);
            membership.setOwner(true);
            // Both sides of the ownership are set: the share lists the membership, and the
            // membership is also the share's owner.
            share.getShareMemberships().add(membership);
            share.setOwner(membership);
            // The share is persisted before the membership that points to it.
            entityManager.persist(share);
            entityManager.persist(membership);
            return share.getUuid();
        });
    }
}
