/*
 * Integration tests that call the permission checkers by name through CustomAuthorizer.checkParam.
 * Each check runs against users, groups, shares, files or process tickets that the test first
 * stores inside TransactionTemplate calls. Every stored name and address carries the run suffix,
 * so repeated runs on one database create new rows. The caller is placed straight into the
 * thread's SecurityContextHolder by logIn or logInAnonymously before the checks, and the AfterEach
 * hook clears it again. Endpoint rules are read from the injected map of path pattern to
 * ExpressionAndManager, while segment uploads go through a SegmentUploadAuthorization built here
 * with its own ReleaseFlagResolver.
 */
package com.dravanix.server.security.method.checker;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dravanix.IntegrationTest;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.config.resolver.ReleaseFlagResolver;
import com.dravanix.dto.rest.SignUpViaDeliveryREST;
import com.dravanix.dto.rest.wrapper.SignUpViaDeliveryRESTWrapper;
import com.dravanix.model.IRole;
import com.dravanix.model.rest.DRAVANIXAddress;
import com.dravanix.model.rest.DRAVANIXDataroomInvite;
import com.dravanix.model.rest.wrapper.DRAVANIXAddressWrapper;
import com.dravanix.model.rest.wrapper.DRAVANIXDataroomInviteWrapper;
import com.dravanix.secumails.domain.delivery.application.DeliverySignUpProcessTickets;
import com.dravanix.security.config.SegmentUploadAuthorization;
import com.dravanix.security.config.expression.ExpressionAndManager;
import com.dravanix.server.authentication.UserPrincipal;
import com.dravanix.server.model.Delivery;
import com.dravanix.server.model.DeliveryShare;
import com.dravanix.server.model.FileNode;
import com.dravanix.server.model.Message;
import com.dravanix.server.model.Role;
import com.dravanix.server.model.ShareMembership;
import com.dravanix.server.model.User;
import com.dravanix.server.model.UserGroup;
import com.dravanix.server.model.process.ProcessTicket;
import com.dravanix.server.persistence.node.IFileNodeRepository;
import com.dravanix.server.persistence.ticket.IProcessTicketRepository;
import com.dravanix.server.persistence.user.IRoleRepository;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.server.security.method.CustomAuthorizer;
import com.dravanix.server.service.FindUserByUuidService;

import jakarta.persistence.EntityManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.access.expression.method.DefaultMethodSecurityExpressionHandler;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authorization.AuthorizationDeniedException;
import org.springframework.security.authorization.method.AuthorizationManagerBeforeMethodInterceptor;
import org.springframework.security.authorization.method.PreAuthorizeAuthorizationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.access.intercept.RequestAuthorizationContext;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.test.util.AopTestUtils;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The permission checkers through the "authz" bean that method security expressions call, the
 * endpoint rules of EndpointAuthorizationConfiguration and the segment upload authorization.
 */
class PermissionCheckerTest extends IntegrationTest {

    /**
     * Object under test: checkParam takes an argument and a checker bean name and answers for the
     * current authentication. An unknown checker name is expected to give false rather than throw.
     */
    @Autowired
    private CustomAuthorizer authz;
    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private IUserGroupRepository userGroupRepository;
    @Autowired
    private IRoleRepository roleRepository;
    @Autowired
    private IFileNodeRepository fileNodeRepository;
    @Autowired
    private IProcessTicketRepository processTicketRepository;
    @Autowired
    private DeliverySignUpProcessTickets deliverySignUpProcessTickets;
    @Autowired
    private IConfigManager configManager;
    @Autowired
    private FindUserByUuidService findUserByUuidService;
    @Autowired
    private ApplicationContext context;
    @Autowired
    private EntityManager entityManager;
    @Autowired
    private TransactionTemplate transactionTemplate;
    /**
     * Maps path pattern to rule. allowed() takes the first entry whose pattern matches, so the
     * map's iteration order decides which rule wins when several patterns match one path.
     */
    @Autowired
    @Qualifier("endpointAuthorizationEntries")
    private Map<String, ExpressionAndManager> endpointAuthorizationEntries;

    /**
     * Eight characters of a random UUID, appended to every user and group name this class creates,
     * so each run uses names that no earlier run stored.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);

    @AfterEach
    void logOut() {
        SecurityContextHolder.clearContext();
        // The delivery sign-up test switches this setting on. Resetting it here keeps it false for
        // the tests that follow, even when that test stops at a failed assertion.
        configManager.saveValue("dravanix.download.signup.proof.enabled", false);
    }

    @Test
    void aGroupRestrictedUserAdminReadsTheUsersOfItsGroupsOnly() {
        User employee = user("employee", "GROUP_EMPLOYEE");
        User guest = user("guest", "GROUP_GUEST");
        User administrator = user("admin", "GROUP_ADMIN");
        // Group, roles and admin user are created in one transaction. The nested user() call joins
        // it under TransactionTemplate's default propagation, so it finds the group by the name
        // saved just before.
        User groupAdmin = transactionTemplate.execute(_ -> {
            UserGroup group = new UserGroup("perm-user-admins-" + run);
            for (String role : List.of("ROLE_ANONYMOUS", "ROLE_UI_USER", "ROLE_USER_ADMIN")) {
                group.addRole((Role) roleRepository.findByAuthority(role));
            }
            // These two properties restrict the group's user administration to the groups whose
            // UUIDs are listed. Only GROUP_EMPLOYEE is listed, so employees are expected to be
            // readable and guests and administrators are not.
            group.addProperty("dravanix.userAdmin.restrict.enabled", true);
            group.addProperty("dravanix.userAdmin.restrict.groups", new String[] {userGroupRepository.findByName("GROUP_EMPLOYEE").getUuid()});
            userGroupRepository.save(group);
            return user("group-admin", group.getName());
        });
        logIn(groupAdmin);

        assertThat(authz.checkParam(employee.getUuid(), "accessUserPermissionChecker")).isTrue();
        assertThat(authz.checkParam(guest.getUuid(), "accessUserPermissionChecker")).isFalse();
        assertThat(authz.checkParam(administrator.getUuid(), "accessUserPermissionChecker")).isFalse();
        assertThat(authz.checkParam(List.of(employee), "accessExistingUsersPermissionChecker")).isTrue();
        assertThat(authz.checkParam(List.of(employee, guest), "accessExistingUsersPermissionChecker")).isFalse();
        // A user that was never saved makes the whole list fail, even though the other entry is an
        // employee the admin may read.
        assertThat(authz.checkParam(List.of(employee, new User("unsaved-" + run, "unsaved-" + run + "@example.org")),
                "accessExistingUsersPermissionChecker")).isFalse();
        assertThat(authz.checkParam(employee.getUuid(), "noSuchPermissionChecker")).isFalse();

        // the @PreAuthorize rule of the user administration lookup, applied as method security does
        DefaultMethodSecurityExpressionHandler expressionHandler = new DefaultMethodSecurityExpressionHandler();
        // Gives the handler a bean resolver, so @PreAuthorize expressions that name beans such as
        // authz can be evaluated outside the normal method security setup.
        expressionHandler.setApplicationContext(context);
        PreAuthorizeAuthorizationManager preAuthorize = new PreAuthorizeAuthorizationManager();
        preAuthorize.setExpressionHandler(expressionHandler);
        // The proxy wraps the ultimate target rather than the injected bean, so the only
        // authorization applied is the interceptor added below. Target-class proxying lets the
        // proxy be cast back to FindUserByUuidService.
        ProxyFactory proxyFactory = new ProxyFactory(AopTestUtils.<FindUserByUuidService>getUltimateTargetObject(findUserByUuidService));
        proxyFactory.setProxyTargetClass(true);
        proxyFactory.addAdvisor(AuthorizationManagerBeforeMethodInterceptor.preAuthorize(preAuthorize));
        FindUserByUuidService secured = (FindUserByUuidService) proxyFactory.getProxy();
        // The permitted lookup must reach the service and return the employee's address. The guest
        // lookup below must be stopped by the interceptor with AuthorizationDeniedException before
        // the service runs.
        assertThat(transactionTemplate.execute(_ -> secured.findUserByUuidForAdministration(employee.getUuid())).getEmail())
                .isEqualTo(employee.getEmail());
        assertThatThrownBy(() -> secured.findUserByUuidForAdministration(guest.getUuid())).isInstanceOf(AuthorizationDeniedException.class);

        // a user without user administration reads only themselves
        logIn(employee);
        assertThat(authz.checkParam(employee.getUuid(), "accessUserPermissionChecker")).isTrue();
        assertThat(authz.checkParam(guest.getUuid(), "accessUserPermissionChecker")).isFalse();
    }

    /**
     * The share has an owner and one non-owner member, both with membership state 30, and two
     * files that differ only in state, 3 and 4. The owner is expected to release keys for the
     * state 3 file only, and the member for that same file. A user with no membership is denied,
     * and so is a random UUID that names no file.
     */
    @Test
    void keysForAFileAreReleasedByItsOwnerAndActiveMembersWhoInvitedOthers() {
        User owner = user("owner", "GROUP_EMPLOYEE");
        User member = user("member", "GROUP_EMPLOYEE");
        User stranger = user("stranger", "GROUP_EMPLOYEE");
        // Files are made last, after the share is persisted and flushed, so share.getId() has a
        // value when file() copies it into each file.
        FileNode[] files = transactionTemplate.execute(_ -> {
            DeliveryShare share = new DeliveryShare(UUID.randomUUID().toString(), 30, 0L);
            share.setCreatedBy(owner.getUuid());
            ShareMembership ownership = membership(share, owner, true);
            share.setOwner(ownership);
            membership(share, member, false);
            entityManager.persist(share);
            share.getShareMemberships().forEach(entityManager::persist);
            entityManager.flush();
            return new FileNode[] {file(share, 3), file(share, 4)};
        });

        logIn(owner);
        assertThat(authz.checkParam(files[0].getUuid(), "accessDescriptorCreatePermissionChecker")).isTrue();
        assertThat(authz.checkParam(files[1].getUuid(), "accessDescriptorCreatePermissionChecker")).isFalse();
        logIn(member);
        assertThat(authz.checkParam(files[0].getUuid(), "accessDescriptorCreatePermissionChecker")).isTrue();
        logIn(stranger);
        assertThat(authz.checkParam(files[0].getUuid(), "accessDescriptorCreatePermissionChecker")).isFalse();
        assertThat(authz.checkParam(UUID.randomUUID(), "accessDescriptorCreatePermissionChecker")).isFalse();
    }

    /**
     * Before the setting is switched on, a random token is expected to pass. Once proof is
     * required, only the token issued by DeliverySignUpProcessTickets for this delivery passes,
     * and a wrapper with no command is denied.
     */
    @Test
    void aDeliverySignUpNeedsAValidProofOnlyWhileProofIsRequired() {
        User recipient = user("recipient", "GROUP_GUEST");
        Delivery delivery = transactionTemplate.execute(_ -> {
            // The recipient is reloaded and marked automatically generated inside the transaction,
            // so JPA change tracking writes the flag when the share is committed.
            User stored = userRepository.findById(recipient.getId()).orElseThrow();
            stored.setAutomaticallyGenerated(true);
            DeliveryShare share = new DeliveryShare(UUID.randomUUID().toString(), 10, 0L);
            Message message = new Message("Invoice", "Attached.");
            entityManager.persist(message);
            Delivery toRecipient = new Delivery();
            toRecipient.setRecipient(stored);
            toRecipient.setMessage(message);
            share.getDeliveries().add(toRecipient);
            entityManager.persist(share);
            return toRecipient;
        });
        // Issued after the delivery is committed. Its UUID is the proof the sign-up must carry
        // once the proof setting is true.
        UUID token = deliverySignUpProcessTickets.create(delivery);
        logInAnonymously();

        assertThat(authz.checkParam(signUp(UUID.randomUUID(), delivery, recipient), "deliverySignUpProofPermissionChecker")).isTrue();
        configManager.saveValue("dravanix.download.signup.proof.enabled", true);
        assertThat(authz.checkParam(signUp(token, delivery, recipient), "deliverySignUpProofPermissionChecker")).isTrue();
        assertThat(authz.checkParam(signUp(UUID.randomUUID(), delivery, recipient), "deliverySignUpProofPermissionChecker")).isFalse();
        assertThat(authz.checkParam(new SignUpViaDeliveryRESTWrapper(), "deliverySignUpProofPermissionChecker")).isFalse();
    }

    /**
     * The ticket belongs to the invited user, lasts one minute and names one dataroom. The check
     * is expected to pass only when address, ticket UUID and dataroom all match. Changing the
     * dataroom alone, or the address alone, must deny.
     */
    @Test
    void aDataroomSignUpNeedsTheInvitationTicketOfThatUserAndDataroom() {
        User invited = user("invited", "GROUP_GUEST");
        String dataroom = UUID.randomUUID().toString();
        ProcessTicket ticket = new ProcessTicket(invited.getUuid(), System.currentTimeMillis() + 60_000);
        // Copied into a HashMap so the ticket holds a modifiable map instead of the immutable
        // Map.of result.
        ticket.setProcessTicketAttributes(new HashMap<>(Map.of("PROCESS_TYPE_ATTRIBUTE_NAME", "DATAROOM_INVITATION_SIGN_UP",
                "DATAROOM", dataroom)));
        processTicketRepository.save(ticket);
        logInAnonymously();

        assertThat(authz.checkParam(new DataroomSignUp(invited.getEmail(), ticket.getUuid(), dataroom),
                "isValidSignUpFromDataroomInvitePermissionChecker")).isTrue();
        assertThat(authz.checkParam(new DataroomSignUp(invited.getEmail(), ticket.getUuid(), UUID.randomUUID().toString()),
                "isValidSignUpFromDataroomInvitePermissionChecker")).isFalse();
        User other = user("other", "GROUP_GUEST");
        assertThat(authz.checkParam(new DataroomSignUp(other.getEmail(), ticket.getUuid(), dataroom),
                "isValidSignUpFromDataroomInvitePermissionChecker")).isFalse();
    }

    /**
     * Each case evaluates the first matching rule with exactly the listed authorities. The
     * fileActivityReport rule needs config.group.reporting and one of two admin authorities, as
     * the expression string asserted last shows. /not/mapped must still match some pattern,
     * because allowed() throws when none does, and that rule denies even ROLE_ADMIN.
     */
    @Test
    void endpointRulesLetTheRightAuthoritiesThrough() {
        assertThat(allowed("/webui/admin/listUsers.html", "ROLE_USER_ADMIN")).isTrue();
        assertThat(allowed("/webui/admin/listUsers.html", "ROLE_UI_USER")).isFalse();
        assertThat(allowed("/webui/admin/systemLogView.html", "ROLE_ADMIN")).isFalse();
        assertThat(allowed("/webui/reports/fileActivityReport.html", "config.group.reporting", "ROLE_ADMIN")).isTrue();
        assertThat(allowed("/webui/reports/fileActivityReport.html", "ROLE_ADMIN")).isFalse();
        assertThat(allowed("/monitoring", "config.group.reporting")).isFalse();
        assertThat(allowed("/monitoring", "config.group.reporting", "ROLE_ROOT")).isTrue();
        assertThat(allowed("/api/1/user/me", "ROLE_UI_USER")).isTrue();
        assertThat(allowed("/api/1/other", "ROLE_ROOT")).isFalse();
        assertThat(allowed("/securooms/public/link")).isTrue();
        assertThat(allowed("/securooms/rooms", "ROLE_ANONYMOUS")).isFalse();
        assertThat(allowed("/secuform/admin/form", "ROLE_SECUFORMS")).isTrue();
        assertThat(allowed("/not/mapped", "ROLE_ADMIN")).isFalse();
        assertThat(endpointAuthorizationEntries.get("/webui/reports/fileActivityReport.html").getExpressionBuilderString())
                .isEqualTo("hasAuthority('config.group.reporting') and hasAnyAuthority('ROLE_USER_ADMIN', 'ROLE_ADMIN')");
    }

    /**
     * With no property set, the resolver leaves the flag off and the upload is granted without a
     * file check. With RELEASE_FLAG set to "true", the same request for a fileUuid that names no
     * stored file is expected to be denied.
     */
    @Test
    void segmentUploadsAreCheckedOnlyWhileTheReleaseFlagIsOn() {
        User receiver = user("receiver", "GROUP_GUEST");
        logIn(receiver);
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Template variables are supplied directly as a map, holding a random fileUuid that no
        // stored file has.
        RequestAuthorizationContext upload = new RequestAuthorizationContext(new MockHttpServletRequest("POST", "/api/2/file/f/upload/1"),
                Map.of("fileUuid", UUID.randomUUID().toString()));

        SegmentUploadAuthorization flagOff = new SegmentUploadAuthorization(authz, fileNodeRepository, new ReleaseFlagResolver(new MockEnvironment()));
        assertThat(flagOff.authorize(() -> authentication, upload).isGranted()).isTrue();
        SegmentUploadAuthorization flagOn = new SegmentUploadAuthorization(authz, fileNodeRepository, new ReleaseFlagResolver(
                new MockEnvironment().withProperty(SegmentUploadAuthorization.RELEASE_FLAG, "true")));
        assertThat(flagOn.authorize(() -> authentication, upload).isGranted()).isFalse();
        // the program's own settings leave the flag at its default
        assertThat(context.getEnvironment().getProperty(SegmentUploadAuthorization.RELEASE_FLAG)).isNull();
    }

    /**
     * Builds a GET to path and a TestingAuthenticationToken holding exactly the given authorities,
     * an empty list when none are passed. The first entry whose pattern matches decides the
     * answer, and orElseThrow fails the test when no pattern matches the path.
     */
    private boolean allowed(String path, String... authorities) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", path);
        Authentication authentication = new TestingAuthenticationToken("caller", null, authorities);
        return endpointAuthorizationEntries.entrySet().stream()
                .filter(entry -> PathPatternRequestMatcher.pathPattern(entry.getKey()).matches(request))
                .findFirst().orElseThrow().getValue()
                .getAuthorizationManager().authorize(() -> authentication, new RequestAuthorizationContext(request)).isGranted();
    }

    /**
     * Saves a user in groupName with a run-specific name and address and returns the saved entity.
     * It runs in its own transaction, or joins the caller's when one is already active.
     */
    private User user(String name, String groupName) {
        return transactionTemplate.execute(_ -> {
            User user = new User("perm-" + name + "-" + run, "perm-" + name + "-" + run + "@example.org");
            user.setPasswordHash("hash of " + name);
            user.addGroup(userGroupRepository.findByName(groupName));
            return userRepository.save(user);
        });
    }

    /**
     * Reloads the user in a transaction, so roles and session revision come from the stored state
     * rather than from the instance passed in. The token's authorities are then the principal's
     * own.
     */
    private void logIn(User user) {
        UserPrincipal principal = transactionTemplate.execute(_ -> {
            User stored = userRepository.findById(user.getId()).orElseThrow();
            return new UserPrincipal(stored.getUuid(), stored.getUsername(), stored.getEmail(),
                    stored.getRoles().stream().map(IRole::getName).toList(), true, stored.getSessionRevision());
        });
        SecurityContextHolder.getContext().setAuthentication(
                UsernamePasswordAuthenticationToken.authenticated(principal, null, principal.getAuthorities()));
    }

    /**
     * Sets an anonymous caller holding only ROLE_ANONYMOUS, the state in which the sign-up checks
     * are exercised.
     */
    private static void logInAnonymously() {
        SecurityContextHolder.getContext().setAuthentication(new AnonymousAuthenticationToken("key", "anonymousUser",
                AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS")));
    }

    /**
     * Adds the membership to the share's collection without persisting it, so the caller must
     * persist the share and its memberships. Every membership made here gets state 30 and records
     * the member as its creator.
     */
    private ShareMembership membership(DeliveryShare share, User user, boolean isOwner) {
        ShareMembership membership = new ShareMembership();
        membership.setShare(share);
        membership.setShareMember(user);
        membership.setOwner(isOwner);
        membership.setState(30);
        membership.setCreatedBy(user.getUuid());
        share.getShareMemberships().add(membership);
        return membership;
    }

    /**
     * Persists a file in the share with the given state, created by the share's creator. It needs
     * an active transaction and a share whose id is already set.
     */
    private FileNode file(DeliveryShare share, int state) {
        FileNode file = new FileNode("file-" + state + ".pdf", 100L, System.currentTimeMillis());
        file.setShareId(share.getId());
        file.setState(state);
        file.setCreatedBy(share.getCreatedBy());
        entityManager.persist(file);
        return file;
    }

    /**
     * Builds a delivery sign-up body for the recipient's address and delivery, with token as the
     * sign-up proof.
     */
    private static SignUpViaDeliveryRESTWrapper signUp(UUID token, Delivery delivery, User recipient) {
        SignUpViaDeliveryREST command = new SignUpViaDeliveryREST();
        command.setSignupToken(token);
        command.setDeliveryUuid(delivery.getUuid());
        command.setAddress(recipient.getEmail());
        return new SignUpViaDeliveryRESTWrapper(command);
    }

    /**
     * A dataroom sign-up body as the sign-up API receives it: one command naming the address and
     * the invitation.
     */
    private record DataroomSignUp(Command getCommand) implements DRAVANIXAddressWrapper, DRAVANIXDataroomInviteWrapper {

        /**
         * Lets tests build the nested command from three plain strings.
         */
        DataroomSignUp(String address, String ticketUuid, String dataroomId) {
            this(new Command(address, ticketUuid, dataroomId));
        }

        /**
         * Components are named like getters, so the generated accessors supply the getter methods
         * of the two interfaces the record implements.
         */
        record Command(String getAddress, String getDataroomInviteProcessTicketId, String getDataroomId)
                implements DRAVANIXAddress, DRAVANIXDataroomInvite {
        }
    }
}
