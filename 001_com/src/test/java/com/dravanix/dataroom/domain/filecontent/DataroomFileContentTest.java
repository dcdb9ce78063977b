/*
 * Drives the data room upload, review and download paths end to end. Helper methods write data
 * room, folder, role, file and public-link rows straight into the tables with JdbcTemplate, then
 * publish each file so the content side knows it. Tests upload over real HTTP to the random port
 * with a session cookie and check the stored bytes through FileContents and IStorageManager.
 * ReviewFileCronBean is run by hand to move files through review. Logged-in downloads go through
 * MockMvc, and public-link downloads through plain HTTP. A random run suffix keeps names, tokens
 * and boundaries distinct, and the after-each hook removes the release-flag property source and
 * clears the login.
 */
package com.dravanix.dataroom.domain.filecontent;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.IntegrationTest;
import com.dravanix.LoggedIn;
import com.dravanix.config.GroupKey;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.dataroom.domain.file.model.AccessibleFile;
import com.dravanix.dataroom.domain.file.model.FileIntendedForSharing;
import com.dravanix.dataroom.domain.file.model.Files;
import com.dravanix.dataroom.domain.filecontent.infrastructure.ReviewFileCronBean;
import com.dravanix.dataroom.domain.filecontent.model.DownloadableFileContent;
import com.dravanix.dataroom.domain.filecontent.model.FileContents;
import com.dravanix.dataroom.domain.filecontent.model.UploadedFileContent;
import com.dravanix.domain.commons.infrastructure.DomainEventPublisher;
import com.dravanix.domain.commons.model.FileId;
import com.dravanix.server.authentication.ApplicationContextProvider;
import com.dravanix.server.manager.review.ClamdServer;
import com.dravanix.server.manager.security.GetOrCreateRole;
import com.dravanix.server.manager.storage.IStorageManager;
import com.dravanix.server.model.User;
import com.dravanix.server.model.UserGroup;
import com.dravanix.server.persistence.misc.IEmailNotificationRepository;

import jakarta.persistence.EntityManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.session.Session;
import org.springframework.session.SessionRepository;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.WebApplicationContext;

/**
 * Data room file content through the running server: uploads go through the program's multipart
 * handling into storage, the reviewed files download alone or zipped, and public links download
 * zipped selections; the malware review shares clean files and deletes infected ones. The
 * logged-in downloads go through MockMvc, as no security chain of the build yet takes the
 * session's login into the request for their paths.
 */
class DataroomFileContentTest extends IntegrationTest {

    /**
     * Used both as the name of the property source and as the property it holds, so cleanUp can
     * remove the source by this same name.
     */
    private static final String PUBLIC_LINK_FLAG = "dravanix.releaseFlags.dataroom.publicLinkSharing.enabled";

    @LocalServerPort
    private int port;
    @Autowired
    private SessionRepository<? extends Session> sessionRepository;
    @Autowired
    private WebApplicationContext webApplicationContext;
    @Autowired
    private ConfigurableEnvironment environment;
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private EntityManager entityManager;
    @Autowired
    private DomainEventPublisher domainEventPublisher;
    @Autowired
    private Files files;
    @Autowired
    private FileContents fileContents;
    @Autowired
    private IStorageManager storageManager;
    @Autowired
    private ReviewFileCronBean reviewFileCronBean;
    @Autowired
    private GetOrCreateRole getOrCreateRole;
    @Autowired
    private IConfigManager configManager;
    @Autowired
    private IEmailNotificationRepository emailNotificationRepository;

    /**
     * Random eight-character suffix added to user, group, room, token and boundary names so rows
     * from other tests or runs do not clash by name.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);
    /**
     * One HTTP client reused for every real request to the running server.
     */
    private final HttpClient http = HttpClient.newHttpClient();

    /**
     * Tomcat's file-item factory finds the upload service through the one static context holder,
     * which the latest started test context has taken.
     */
    @BeforeEach
    void useThisContextForUploads() {
        new ApplicationContextProvider().setApplicationContext(webApplicationContext);
    }

    @AfterEach
    void cleanUp() {
        // Removing a source that was never added does nothing, so this can run after every test,
        // including those that never set the flag.
        environment.getPropertySources().remove(PUBLIC_LINK_FLAG);
        // Clears the login that download() and LoggedIn.as leave on the test thread.
        SecurityContextHolder.clearContext();
    }

    @Test
    void uploadedFilesAreStoredReviewedAndDownloadAloneOrZipped() throws Exception {
        User owner = user("owner");
        String session = LoggedIn.sessionCookie(sessionRepository, owner, List.of("ROLE_SECUROOMS_USER"));
        // The room is not encrypted; the size limit checked in the last test only concerns
        // encrypted rooms.
        UUID room = dataroom("Room " + run, false);
        UUID folder = folder(room, room, "Plans");
        // Only the owner gets a role on the room; the outsider created further down has none,
        // which the 403 check relies on.
        role(owner, room);
        byte[] contract = "The contract in one piece.".getBytes(StandardCharsets.UTF_8);
        // The plan text is 21 bytes long, which the chunk loop below splits into pieces of 8.
        byte[] plan = "A plan sent in chunks".getBytes(StandardCharsets.UTF_8);
        // A null chunk size announces an unchunked upload; the plan announces chunk size 8,
        // matching the loop's step.
        UUID contractId = announcedFile(owner, room, room, "contract.txt", contract.length, null);
        UUID planId = announcedFile(owner, folder, room, "plan.txt", plan.length, 8L);

        // A whole-file upload turns the content into UploadedFileContent, and the stored bytes
        // equal what was sent.
        assertThat(post("/datarooms/upload/file?fileId=" + contractId, contract, session).statusCode()).isEqualTo(200);
        assertThat(fileContents.findForFile(FileId.from(contractId))).containsInstanceOf(UploadedFileContent.class);
        assertThat(stored(contractId)).isEqualTo(contract);
        // For 21 bytes with step 8 the loop posts offsets 0, 8 and 16; Math.min caps the last
        // chunk at the length, so it is 5 bytes.
        for (int offset = 0; offset < plan.length; offset += 8) {
            byte[] chunk = Arrays.copyOfRange(plan, offset, Math.min(plan.length, offset + 8));
            assertThat(post("/datarooms/upload/fileinchunks?fileId=" + planId + "&chunkOffset=" + offset, chunk, session).statusCode())
                    .isEqualTo(200);
        }
        // The three pieces come together in storage as the full plan.
        assertThat(stored(planId)).isEqualTo(plan);

        // Without scanners the review accepts both files.
        reviewFileCronBean.doExecute();
        // A single-file download returns the raw bytes, not a zip.
        MockHttpServletResponse download = download("/datarooms/downloadfile?fileId=" + contractId, owner);
        assertThat(download.getStatus()).isEqualTo(200);
        assertThat(download.getContentAsByteArray()).isEqualTo(contract);

        // Downloading the room zips its whole tree under a top folder named after the room; the
        // entry with empty text is the directory entry for Plans.
        MockHttpServletResponse zip = download("/datarooms/downloadcontent?parentId=" + room, owner);
        assertThat(zip.getStatus()).isEqualTo(200);
        assertThat(entries(zip.getContentAsByteArray())).containsExactlyInAnyOrder(
                Map.entry("Room " + run + "/contract.txt", new String(contract, StandardCharsets.UTF_8)),
                Map.entry("Room " + run + "/Plans/", ""),
                Map.entry("Room " + run + "/Plans/plan.txt", new String(plan, StandardCharsets.UTF_8)));
        // A random parent id that matches no room or folder gives 404.
        assertThat(download("/datarooms/downloadcontent?parentId=" + UUID.randomUUID(), owner).getStatus()).isEqualTo(404);
        // The outsider has the module role but no role on this room, so the folder download
        // answers 403.
        assertThat(download("/datarooms/downloadcontent?parentId=" + folder, user("outsider")).getStatus()).isEqualTo(403);

        // A public link on the room downloads a selection from its folder while its release flag is on.
        String token = "link-" + run;
        // The link row uses the room both as parent and as data room and names the owner as
        // creator; each UUID goes in through bytes() as its 16-byte form.
        insert("INSERT INTO PUBLICLINKDATABASEENTITY (TOKEN, PARENTID, DATAROOMID, CREATEDBY) VALUES (?, ?, ?, ?)",
                token, bytes(room), bytes(room), bytes(UUID.fromString(owner.getUuid())));
        String linkPath = "/api/dataroom/v1/publiclink/" + token + "/download";
        // Before the release flag is set, the link path answers 404 even for a token that exists.
        assertThat(get(linkPath + "?parentId=" + folder + "&contentIds=" + planId, null).statusCode()).isEqualTo(404);
        // addFirst puts the flag ahead of every other property source, so it wins over any
        // configured value until cleanUp removes it.
        environment.getPropertySources().addFirst(new MapPropertySource(PUBLIC_LINK_FLAG, Map.of(PUBLIC_LINK_FLAG, "true")));
        HttpResponse<byte[]> linked = get(linkPath + "?parentId=" + folder + "&contentIds=" + planId, null);
        assertThat(linked.statusCode()).isEqualTo(200);
        // Only the selected plan is in the zip, still under its room and folder path.
        assertThat(entries(linked.body())).containsExactly(Map.entry("Room " + run + "/Plans/plan.txt", new String(plan, StandardCharsets.UTF_8)));
        // Giving contentIds together with exceptContentIds is rejected with 400.
        HttpResponse<byte[]> badSelection = get(linkPath + "?parentId=" + folder + "&contentIds=" + planId
                + "&exceptContentIds=" + contractId, null);
        assertThat(badSelection.statusCode()).isEqualTo(400);
    }

    @Test
    void theReviewSharesACleanFileAndDeletesOneWithTheTestSignatureTellingItsSharer() throws Exception {
        User owner = user("reviewed");
        String session = LoggedIn.sessionCookie(sessionRepository, owner, List.of("ROLE_SECUROOMS_USER"));
        UUID room = dataroom("Reviewed " + run, false);
        byte[] clean = "A clean report.".getBytes(StandardCharsets.UTF_8);
        // The test signature sits between other bytes, so the scan has to find it inside the
        // content, not only as the whole file.
        byte[] signed = ("xx" + ClamdServer.SIGNED_CONTENT + "yy").getBytes(StandardCharsets.UTF_8);
        UUID cleanId = announcedFile(owner, room, room, "clean.txt", clean.length, null);
        UUID signedId = announcedFile(owner, room, room, "signed.txt", signed.length, null);
        post("/datarooms/upload/file?fileId=" + cleanId, clean, session);
        post("/datarooms/upload/file?fileId=" + signedId, signed, session);

        // Points the review at ClamdServer's port and activates scanning; the finally turns
        // activation off again, since saved values outlast the test and later reviews expect no
        // scanner.
        configManager.saveValue("dravanix.reviewing.provider.clamav.port", ClamdServer.port());
        configManager.saveValue("dravanix.reviewing.provider.clamav.activated", true);
        try {
            reviewFileCronBean.doExecute();
        } finally {
            configManager.saveValue("dravanix.reviewing.provider.clamav.activated", false);
        }

        // The clean file becomes accessible with downloadable content, while the signed file and
        // its content are both gone.
        assertThat(files.findById(FileId.from(cleanId))).containsInstanceOf(AccessibleFile.class);
        assertThat(fileContents.findForFile(FileId.from(cleanId))).containsInstanceOf(DownloadableFileContent.class);
        assertThat(files.findById(FileId.from(signedId))).isEmpty();
        assertThat(fileContents.findForFile(FileId.from(signedId))).isEmpty();
        // Mails are filtered by the owner's address inside a transaction, because mails from other
        // tests share the repository; exactly one reaches the sharer.
        long mailsToSharer = transactionTemplate.execute(_ -> emailNotificationRepository.findAll().stream()
                .filter(mail -> mail.getToAddress().equals(owner.getAddress())).count());
        assertThat(mailsToSharer).isEqualTo(1);
    }

    @Test
    void anUnchunkedEndToEndEncryptedFileOverTheLimitIsRefused() throws Exception {
        User owner = user("e2ee");
        UUID room = dataroom("Vault " + run, true);
        // 600 MiB (629,145,600 bytes) is announced with no chunk size in an encrypted room, yet
        // only 16 bytes are sent, so the refusal rests on the announced size.
        UUID fileId = announcedFile(owner, room, room, "large.bin", 600L * 1024 * 1024, null);

        HttpResponse<byte[]> refused = post("/datarooms/upload/file?fileId=" + fileId, new byte[16], LoggedIn.sessionCookie(sessionRepository, owner, List.of("ROLE_SECUROOMS_USER")));

        assertThat(refused.statusCode()).isEqualTo(400);
        // The error key arrives as a JSON object in the body.
        assertThat(new String(refused.body(), StandardCharsets.UTF_8)).contains("{\"error\":\"file.too.big.for.unchunked.e2ee.upload\"}");
        // The refused file stays in its announced state.
        assertThat(files.findById(FileId.from(fileId))).containsInstanceOf(FileIntendedForSharing.class);
    }

    private HttpResponse<byte[]> post(String path, byte[] content, String session) throws IOException, InterruptedException {
        // The boundary must not occur in the content; the run suffix makes it distinct per test.
        String boundary = "boundary-" + run;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The multipart body is built by hand: boundary line, part headers, a blank line, the raw
        // bytes, then the closing boundary with its trailing dashes, each line ended by CRLF.
        body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"upload\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.writeBytes(content);
        body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary).header("Cookie", session)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * A download by a logged-in user, as the main security chain hands it on.
     */
    private MockHttpServletResponse download(String path, User user) throws Exception {
        LoggedIn.as(user, List.of("ROLE_SECUROOMS_USER"));
        MockMvc mockMvc = LoggedIn.mockMvc(webApplicationContext);
        // A response that starts async processing, such as a streamed body, is not finished by the
        // first perform; asyncDispatch completes it and yields the written bytes, while a plain
        // response is returned as is.
        MvcResult started = mockMvc.perform(MockMvcRequestBuilders.get(path)).andReturn();
        return started.getRequest().isAsyncStarted()
                ? mockMvc.perform(MockMvcRequestBuilders.asyncDispatch(started)).andReturn().getResponse() : started.getResponse();
    }

    /**
     * A null session sends no cookie, as public-link requests do.
     */
    private HttpResponse<byte[]> get(String path, String session) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
        if (session != null) {
            request.header("Cookie", session);
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private byte[] stored(UUID fileId) throws Exception {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // Finds the file's content record, takes its storage slot id and reads that slot into
        // memory; orElseThrow fails the test when no content exists.
        storageManager.read(fileContents.findForFile(FileId.from(fileId)).orElseThrow().getAtStorageSlotId().toString(), content);
        return content.toByteArray();
    }

    /**
     * Reads every zip entry, in order, into name and text pairs; a directory entry reads as empty
     * text.
     */
    private static List<Map.Entry<String, String>> entries(byte[] zip) throws IOException {
        List<Map.Entry<String, String>> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.add(Map.entry(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            }
        }
        return entries;
    }

    private User user(String name) {
        return transactionTemplate.execute(_ -> {
            User user = new User(name + "-" + run, name + "-" + run + "@example.org");
            user.setPasswordHash("hash of " + name);
            user.setLanguage("en");
            // in a group holding a module role, as a licensed server grants its groups
            UserGroup group = new UserGroup("modules-" + name + "-" + run);
            // The group holds the role given by getOrCreateRole for the data rooms module key; it
            // is persisted before the user that refers to it, inside the same transaction.
            group.addRole(getOrCreateRole.getOrCreateRole(GroupKey.CONFIG_GROUP_DATAROOMS));
            entityManager.persist(group);
            user.addGroup(group);
            entityManager.persist(user);
            return user;
        });
    }

    private UUID dataroom(String name, boolean encrypted) {
        UUID id = UUID.randomUUID();
        // The ENCRYPTED column marks an end-to-end encrypted room, which the size-limit test sets
        // to true.
        insert("INSERT INTO DATAROOMDATABASEENTITY (DATAROOMID, ENCRYPTED, NAME) VALUES (?, ?, ?)", bytes(id), encrypted, name);
        return id;
    }

    private UUID folder(UUID parent, UUID room, String name) {
        UUID id = UUID.randomUUID();
        insert("INSERT INTO FOLDERDATABASEENTITY (FOLDERID, NAME, PARENTID, DATAROOMID) VALUES (?, ?, ?, ?)",
                bytes(id), name, bytes(parent), bytes(room));
        return id;
    }

    private void role(User user, UUID room) {
        // The role name OWNER is fixed in the SQL; the user's uuid string is turned into the
        // 16-byte id form.
        insert("INSERT INTO ASSIGNEDACCESSROLEDATABASEENTITY (TOSECUTRANSFERUSERID, FORDATAROOMID, ACCESSROLENAME) VALUES (?, ?, 'OWNER')",
                bytes(UUID.fromString(user.getUuid())), bytes(room));
    }

    /**
     * A file as the data room announces it for sharing: its row, then the file itself published.
     */
    private UUID announcedFile(User sharer, UUID parent, UUID room, String name, long size, Long chunkSize) {
        UUID id = UUID.randomUUID();
        // The row starts in state INTENDED_FOR_SHARING; the file is then loaded back through Files
        // so the published event carries the domain model of the inserted row.
        insert("INSERT INTO FILEDATABASEENTITY (FILEID, NAME, SIZE, PARENTID, CONTAININGDATAROOM, SHARER, STATE, CHUNKSIZE)"
                + " VALUES (?, ?, ?, ?, ?, ?, 'INTENDED_FOR_SHARING', ?)", bytes(id), name, size, bytes(parent), bytes(room),
                bytes(UUID.fromString(sharer.getUuid())), chunkSize);
        domainEventPublisher.publish(files.findById(FileId.from(id)).orElseThrow());
        return id;
    }

    private void insert(String sql, Object... values) {
        // Each insert runs and commits in its own transaction, so the running server, which serves
        // requests on other threads, sees the rows.
        transactionTemplate.executeWithoutResult(_ -> jdbcTemplate.update(sql, values));
    }

    private static byte[] bytes(UUID uuid) {
        // Writes the most significant bits and then the least, big-endian, giving the 16-byte form
        // the id columns are filled with.
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    }
}
