/*
 * Points each job that calls an outside server at a local server started by the test, runs the
 * job's doExecute directly, and checks what it left behind: mails to admins, the cached add-in
 * version, and the stored trust-network peers. Every setting changed through set has its first
 * value recorded and written back after each test. restore also drops the Purview flag property
 * source and gives the Entra job the system clock again. Users, tokens and urls carry the run
 * suffix, so the checks can pick out this test's mails and peers.
 */
package com.dravanix.server.cron;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;

import com.dravanix.Employees;
import com.dravanix.IntegrationTest;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.server.model.User;
import com.dravanix.server.notification.EmailNotification;
import com.dravanix.server.persistence.misc.IEmailNotificationRepository;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.server.service.OutlookUpdateCounterService;
import com.dravanix.stubs.entra.EntraStandIn;
import com.dravanix.stubs.outlook.OutlookVersionStandIn;
import com.dravanix.stubs.trustnetwork.TrustNetworkRegistryStandIn;
import com.dravanix.trust_networks.domain.peer.infrastructure.NetworkPeerDatabaseEntity;
import com.dravanix.trust_networks.domain.peer.infrastructure.NetworkPeerRepository;
import com.dravanix.trust_networks.domain.peer.model.NetworkPeer;
import com.dravanix.trust_networks.domain.peer.model.NetworkPeers;
import com.dravanix.trust_networks.domain.peer.model.PeerId;

import java.io.Serializable;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The jobs that ask outside servers, each against its stand-in: the Entra secret expiry warning,
 * the Outlook add-in's current version with the mail about users of an older one, and the
 * trust-network peers kept in line with the registry.
 */
class OutsideServerJobsTest extends IntegrationTest {

    /**
     * The name of the property source added in the Entra test and also its only key, so restore
     * can remove it by that name.
     */
    private static final String PURVIEW_FLAG = "dravanix.releaseFlags.integrations.microsoft.purview.enabled";
    private static final String PASSWORD = "Outlook-Secret!pass1";

    @LocalServerPort
    private int port;

    @Autowired
    private CheckEntraSecretExpirationCronBean checkEntraSecretExpirationCronBean;
    @Autowired
    private OutlookUpdateCurrentVersionCronBean outlookUpdateCurrentVersionCronBean;
    @Autowired
    private OutlookUpdateNotificationCronBean outlookUpdateNotificationCronBean;
    @Autowired
    private OutlookUpdateCounterService outlookUpdateCounterService;
    @Autowired
    private TrustNetworkSyncWithRegistryCronBean trustNetworkSyncWithRegistryCronBean;
    @Autowired
    private NetworkPeerRepository networkPeerRepository;
    @Autowired
    private NetworkPeers networkPeers;
    @Autowired
    private IConfigManager configManager;
    @Autowired
    private ConfigurableEnvironment environment;
    @Autowired
    private IEmailNotificationRepository emailNotificationRepository;
    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private IUserGroupRepository userGroupRepository;
    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private PasswordEncoder passwordEncoder;

    private final String run = UUID.randomUUID().toString().substring(0, 8);
    /**
     * The first value of each key changed through set, written back in restore.
     */
    private final Map<String, Serializable> settingsBefore = new HashMap<>();

    @AfterEach
    void restore() {
        settingsBefore.forEach(configManager::saveValue);
        // Removing by name does nothing when the source was never added, as in the other two
        // tests.
        environment.getPropertySources().remove(PURVIEW_FLAG);
        checkEntraSecretExpirationCronBean.setClock(Clock.systemDefaultZone());
    }

    @Test
    void theAdminsAreWarnedOfTheEntraSecretsExpiry14And7And1DaysAhead() throws Exception {
        User admin = user("entra-admin", "GROUP_ADMIN");
        String tenant = "tenant-" + run;
        String client = "client-" + run;
        String secret = "Xy9~" + run;
        // A fixed clock makes today and the job's idea of now one instant, so each secret expires
        // at noon a whole number of days from today.
        Clock clock = Clock.fixed(Instant.now(), ZoneId.systemDefault());
        LocalDate today = LocalDate.now(clock);
        checkEntraSecretExpirationCronBean.setClock(clock);
        environment.getPropertySources().addFirst(new MapPropertySource(PURVIEW_FLAG, Map.of(PURVIEW_FLAG, "true")));

        Map<Integer, Long> mailsByDaysAway = new LinkedHashMap<>();
        try (EntraStandIn entra = EntraStandIn.start(0, tenant, client)) {
            set("dravanix.integrations.microsoft.entra.tenant.id", tenant);
            set("dravanix.integrations.microsoft.entra.client.id", client);
            set("dravanix.integrations.microsoft.entra.client.secret", secret);
            set("dravanix.integrations.microsoft.entra.login.url", entra.getUrl());
            set("dravanix.integrations.microsoft.graph.url", entra.getUrl());
            // another secret of the app, which the server doesn't use, expires in 7 days throughout
            entra.addSecret("Qq0-other", today.plusDays(7).atTime(12, 0).atZone(clock.getZone()).toInstant());
            // For each distance, the secret is added, the job runs once and the secret is removed,
            // so only one expiry of it exists at a time. The mails counted are the difference
            // before and after each run.
            for (int days : List.of(15, 14, 13, 8, 7, 6, 2, 1)) {
                entra.addSecret(secret, today.plusDays(days).atTime(12, 0).atZone(clock.getZone()).toInstant());
                long before = mailsTo(admin).size();
                checkEntraSecretExpirationCronBean.doExecute();
                mailsByDaysAway.put(days, mailsTo(admin).size() - before);
                entra.removeSecret(secret);
            }
        }

        // Only 14, 7 and 1 days out give a mail. The other secret, which stays 7 days out on every
        // run, never adds one, since every other distance yields zero.
        assertThat(mailsByDaysAway).containsExactly(entry(15, 0L), entry(14, 1L), entry(13, 0L), entry(8, 0L), entry(7, 1L),
                entry(6, 0L), entry(2, 0L), entry(1, 1L));
        // Every mail the admin received, not just the three counted, must carry the expiry
        // subject.
        assertThat(mailsTo(admin)).allSatisfy(mail -> assertThat(mail.getSubject()).contains("Microsoft Entra client secret expires soon"));
    }

    @Test
    void theOutlookAddInsVersionIsReadAndTheAdminsAreToldOfAUserWithAnOlderOne() throws Exception {
        User admin = user("otl-admin", "GROUP_ADMIN");
        // Employees.stored creates users that can sign in with PASSWORD, which the add-in logins
        // below rely on for their 200 status.
        User outdated = Employees.stored("otl-outdated", PASSWORD, transactionTemplate, userRepository, userGroupRepository, passwordEncoder);
        User upToDate = Employees.stored("otl-current", PASSWORD, transactionTemplate, userRepository, userGroupRepository, passwordEncoder);
        // The cached version is kept here and set back in finally, so later tests see the value
        // from before this one.
        String versionBefore = outlookUpdateCounterService.getCachedVersion();
        try (OutlookVersionStandIn versionDocument = OutlookVersionStandIn.start(0, "4.2.1")) {
            set("dravanix.outlook.update.version.url", versionDocument.getUrl());
            set("dravanix.outlook.update.notification.enabled", true);
            set("dravanix.outlook.download.url", "https://downloads.example.org/outlook-addin");
            // The job must report enabled once the settings above are saved.
            assertThat(outlookUpdateCurrentVersionCronBean.isEnabled()).isTrue();

            outlookUpdateCurrentVersionCronBean.doExecute();

            // The job fetched the version document exactly once.
            assertThat(versionDocument.getServedCount()).isEqualTo(1);
            assertThat(outlookUpdateCounterService.getCachedVersion()).isEqualTo("4.2.1");

            // the add-in names its version in the user agent of its users' logins
            assertThat(addInLogin(outdated, "4.1.0").statusCode()).isEqualTo(200);
            // The two logins differ only in the version they name; the response body is discarded
            // because only the status is checked.
            assertThat(addInLogin(upToDate, "4.2.1").statusCode()).isEqualTo(200);
            assertThat(outlookUpdateNotificationCronBean.isEnabled()).isTrue();

            outlookUpdateNotificationCronBean.doExecute();

            assertThat(mailsTo(admin)).singleElement().satisfies(mail -> {
                assertThat(mail.getSubject()).contains("Users with an outdated Outlook add-in");
                // The outdated user appears in the content as "address - version", and the
                // up-to-date user does not appear at all.
                assertThat(mail.getContent()).contains(outdated.getAddress() + " - 4.1.0").doesNotContain(upToDate.getAddress());
            });
            // After the notification run, the collected users are empty.
            assertThat(outlookUpdateCounterService.getCollectedUsers()).isEmpty();
        } finally {
            outlookUpdateCounterService.setCachedVersion(versionBefore);
        }
    }

    @Test
    void theSyncAddsUpdatesAndRemovesPeersToMatchTheRegistry() throws Exception {
        UUID updated = UUID.randomUUID();
        UUID removed = UUID.randomUUID();
        UUID added = UUID.randomUUID();
        UUID ownEntry = UUID.randomUUID();
        String mirrorUser = UUID.randomUUID().toString();
        // updated starts with an old url, an old token and a mirror user; removed has no mirror
        // user and is never listed by the registry.
        networkPeerRepository.saveAll(List.of(
                new NetworkPeerDatabaseEntity(updated, "http://127.0.0.1:9/old", "old-token-" + run, mirrorUser),
                new NetworkPeerDatabaseEntity(removed, "http://127.0.0.1:9/gone", "gone-token-" + run, null)));

        try (TrustNetworkRegistryStandIn registry = TrustNetworkRegistryStandIn.start(0)) {
            // the peers that other tests stored stay listed as they are
            for (UUID other : networkPeerRepository.findAllUuids()) {
                if (!other.equals(updated) && !other.equals(removed)) {
                    NetworkPeer peer = peer(other).orElseThrow();
                    registry.putPeer(other, peer.url(), peer.token());
                }
            }
            // The updated url keeps its trailing slash and added has none; the assertions compare
            // both urls exactly as given.
            registry.putPeer(updated, "https://updated-" + run + ".example.org/", "new-token-" + run);
            registry.putPeer(added, "https://added-" + run + ".example.org", "added-token-" + run);
            // An entry whose url is the server's own base url must not be stored as a peer.
            registry.putPeer(ownEntry, configManager.findValueString("dravanix.base.url"), "own-token-" + run);
            set("dravanix.trustnetworks.registry.url", registry.getUrl());
            assertThat(trustNetworkSyncWithRegistryCronBean.isEnabled()).isTrue();

            trustNetworkSyncWithRegistryCronBean.doExecute();
        }

        assertThat(peer(added)).contains(new NetworkPeer(PeerId.from(added), "https://added-" + run + ".example.org",
                "added-token-" + run, null));
        // The mirror user survives the update; only the url and the token come from the registry.
        assertThat(peer(updated)).contains(new NetworkPeer(PeerId.from(updated), "https://updated-" + run + ".example.org/",
                "new-token-" + run, mirrorUser));
        assertThat(peer(removed)).isEmpty();
        assertThat(peer(ownEntry)).isEmpty();
        // The peers' hosts would put the other tests' recipients into the trust network.
        networkPeerRepository.deleteAllById(List.of(added, updated));
    }

    /** Changes a setting, keeping its first value for restore(). */
    private void set(String key, Serializable value) {
        // Only the first call for a key records a value, so a key set twice is restored to its
        // value from before the test.
        if (!settingsBefore.containsKey(key)) {
            settingsBefore.put(key, configManager.findValue(key));
        }
        configManager.saveValue(key, value);
    }

    private Optional<NetworkPeer> peer(UUID uuid) {
        return networkPeers.getByUuid(PeerId.from(uuid));
    }

    private HttpResponse<Void> addInLogin(User user, String version) throws Exception {
        // Basic credentials made of the user name and the shared PASSWORD, Base64-encoded from
        // UTF-8 bytes.
        String credentials = Base64.getEncoder().encodeToString((user.getUsername() + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/2/auth"))
                .header("Authorization", "Basic " + credentials)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) OutlookClient/" + version).build(),
                HttpResponse.BodyHandlers.discarding());
    }

    private List<EmailNotification> mailsTo(User user) {
        // Loads every mail and filters by recipient address in memory, inside a transaction.
        return transactionTemplate.execute(_ -> emailNotificationRepository.findAll().stream()
                .filter(mail -> mail.getToAddress().equals(user.getAddress()))
                .toList());
    }

    /**
     * A recipient-only user whose hash is plain text rather than one made by the password encoder,
     * unlike the users from Employees.stored.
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
}
