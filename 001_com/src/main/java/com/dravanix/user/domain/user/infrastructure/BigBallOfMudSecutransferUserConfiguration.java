/*
 * Builds the user-domain beans by hand: the SecutransferUsers database repository, the password
 * change and reset services, the root reset policy, the PIP tracking listeners and the user delete
 * service. With proxyBeanMethods=false the bean methods are not intercepted, so beans never call
 * each other's factory methods and receive their dependencies only as parameters. For example,
 * deleteSecutransferUser gets the SecutransferUsers bean injected rather than calling
 * secutransferUsers(). Several returned services carry @EventListener methods, which Spring
 * registers because they are beans. Those services then react to published domain and server
 * events instead of being called directly.
 */
package com.dravanix.user.domain.user.infrastructure;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.domain.commons.infrastructure.DomainEventPublisher;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.EmitUserPipTrackingStateService;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipClient;
import com.dravanix.server.manager.event.ServerEventPublisher;
import com.dravanix.server.manager.process.ProcessManagerImpl;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.server.manager.security.GeneratePassword;
import com.dravanix.server.manager.security.ISecurityManager;
import com.dravanix.server.manager.security.ResolveUser;
import com.dravanix.server.manager.user.AuditAccountCreated;
import com.dravanix.server.manager.user.DeleteUser;
import com.dravanix.server.manager.user.FindUserByUuid;
import com.dravanix.server.persistence.submit.ISubmitBoxRepository;
import com.dravanix.server.persistence.ticket.IProcessTicketRepository;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.user.domain.user.application.DeleteSecutransferUser;
import com.dravanix.user.domain.user.model.IDeleteUser;
import com.dravanix.user.domain.user.model.RootPasswordResetPolicy;
import com.dravanix.user.domain.user.model.SecutransferUsers;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.crypto.password.PasswordEncoder;

@Configuration(proxyBeanMethods = false)
public class BigBallOfMudSecutransferUserConfiguration {

    @Bean
    SecutransferUsers secutransferUsers(
        @Lazy @Qualifier("securityManager") final ISecurityManager securityManager,
        final ResolveUser resolveUser,
        final FindLoggedInUser findLoggedInUser,
        final GeneratePassword generatePassword,
        final IUserGroupRepository userGroupRepository,
        @Lazy
        final IUserRepository userRepository,
        final DomainEventPublisher domainEventPublisher,
        final IProcessTicketRepository processTicketRepository,
        final ISubmitBoxRepository submitBoxRepository,
        final LoadConfigService loadConfigService,
        final AuditAccountCreated auditAccountCreated
    ) {
        // The constructor takes processTicketRepository before domainEventPublisher, the reverse
        // of the parameter order above. Each repository gets its own new DomainModelMapper rather
        // than a shared bean.
        return new SecutransferUserDatabaseRepository(
            securityManager,
            resolveUser,
            findLoggedInUser,
            generatePassword,
            userGroupRepository,
            userRepository,
            processTicketRepository,
            domainEventPublisher,
            new SecutransferUserDatabaseRepository.DomainModelMapper(),
            submitBoxRepository,
            loadConfigService,
            auditAccountCreated
        );
    }

    /**
     * Spring injects HttpServletRequest into this singleton as a proxy bound to the current
     * thread's request. The proxy only works while a request is active.
     */
    @Bean
    public PipTrackUserSignedUpService pipTrackUserSignedUpService(
        final IUserRepository userRepository,
        @Qualifier("pipClient") final PipClient pipClient,
        final IConfigManager configManager,
        final HttpServletRequest request
    ) {
        return new PipTrackUserSignedUpService(userRepository, pipClient, configManager, request);
    }

    @Bean
    public ChangePasswordService changePasswordService(
        final PasswordEncoder passwordEncoder,
        final IUserRepository userRepository,
        final ServerEventPublisher serverEventPublisher
    ) {
        return new ChangePasswordService(passwordEncoder, userRepository, serverEventPublisher);
    }

    /**
     * The concrete ProcessManagerImpl is required here, because the service calls
     * createPasswordResetTicket on that type.
     */
    @Bean
    public RequestChangePasswordProcessService requestChangePasswordProcessService(
        final FindUserByUuid findUserByUuid,
        final ProcessManagerImpl processManager,
        final IConfigManager configManager,
        final LoadConfigService loadConfigService
    ) {
        return new RequestChangePasswordProcessService(findUserByUuid, processManager, configManager, loadConfigService);
    }

    @Bean
    public SecutransferUserPasswordResetNotPossibleForSSOService secutransferUserPasswordResetNotPossibleForSSOService(
        final FindUserByUuid findUserByUuid
    ) {
        return new SecutransferUserPasswordResetNotPossibleForSSOService(findUserByUuid);
    }

    /**
     * Exposed under the RootPasswordResetPolicy interface, so callers depend only on
     * isSelfServiceResetAllowed.
     */
    @Bean
    RootPasswordResetPolicy rootPasswordResetPolicy(final LoadConfigService loadConfigService) {
        return new ConfiguredRootPasswordResetPolicy(loadConfigService);
    }

    @Bean
    public SecutransferUserPasswordResetNotAllowedForRootAccountService secutransferUserPasswordResetNotAllowedForRootAccountService(
        final FindUserByUuid findUserByUuid,
        final LoadConfigService loadConfigService
    ) {
        return new SecutransferUserPasswordResetNotAllowedForRootAccountService(findUserByUuid, loadConfigService);
    }

    /**
     * Each PIP tracker asks for the bean named "pipClient" explicitly instead of relying on the
     * PipClient type alone.
     */
    @Bean
    PipTrackNewUserAccountCreatedFromSamlService pipTrackNewUserAccountCreatedFromSamlService(
        @Qualifier("pipClient") final PipClient pipClient,
        final IConfigManager configManager,
        final EmitUserPipTrackingStateService emitUserPipTrackingStateService
    ) {
        return new PipTrackNewUserAccountCreatedFromSamlService(pipClient, configManager, emitUserPipTrackingStateService);
    }

    @Bean
    PipTrackNewUserAccountCreatedFromSignupService pipTrackNewUserAccountCreatedFromSignupService(
        @Qualifier("pipClient") final PipClient pipClient,
        final IUserRepository userRepository,
        final IConfigManager configManager,
        final EmitUserPipTrackingStateService emitUserPipTrackingStateService
    ) {
        return new PipTrackNewUserAccountCreatedFromSignupService(pipClient, userRepository, configManager, emitUserPipTrackingStateService);
    }

    @Bean
    PipTrackAccountVerifiedService pipTrackAccountVerifiedService(
        @Qualifier("pipClient") final PipClient pipClient,
        final IUserRepository userRepository,
        final IConfigManager configManager
    ) {
        return new PipTrackAccountVerifiedService(pipClient, userRepository, configManager);
    }

    /**
     * Uses the same request-scoped proxy as pipTrackUserSignedUpService, so it depends on an
     * active HTTP request.
     */
    @Bean
    PipTrackUserPropertyChangedService pipTrackUserPropertyChangedService(
        @Qualifier("pipClient") final PipClient pipClient,
        final IUserRepository userRepository,
        final IConfigManager configManager,
        final HttpServletRequest request
    ) {
        return new PipTrackUserPropertyChangedService(pipClient, userRepository, configManager, request);
    }

    @Bean
    IDeleteUser deleteSecutransferUser(
        final SecutransferUsers secutransferUsers,
        final DeleteUser deleteUser,
        final FindUserByUuid findUserByUuid,
        final @Qualifier("securityManager") ISecurityManager securityManager
    ) {
        // The constructor takes findUserByUuid before deleteUser, the reverse of the parameter
        // order.
        return new DeleteSecutransferUser(
            secutransferUsers,
            findUserByUuid,
            deleteUser,
            securityManager);
    }
}
