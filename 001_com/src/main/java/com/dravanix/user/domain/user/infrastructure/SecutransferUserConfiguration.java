/*
 * Builds the user-domain beans that can run before the rest of the user domain arrives: the
 * SecutransferUsers database repository, the password reset request and password change
 * listeners, the ROOT reset policy and its refusal notice, and the PIP tracking of sign-ups. The
 * beans have the names and parameters of BigBallOfMudSecutransferUserConfiguration, which builds
 * them together with the user deletion and the remaining PIP trackers once those can come in, and
 * then takes this class's place.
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
import com.dravanix.server.manager.user.FindUserByUuid;
import com.dravanix.server.persistence.submit.ISubmitBoxRepository;
import com.dravanix.server.persistence.ticket.IProcessTicketRepository;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.user.domain.user.model.RootPasswordResetPolicy;
import com.dravanix.user.domain.user.model.SecutransferUsers;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.crypto.password.PasswordEncoder;

@Configuration(proxyBeanMethods = false)
public class SecutransferUserConfiguration {

    /**
     * The security manager and the user repository are injected as lazy proxies, resolved on
     * their first use.
     */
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

    @Bean
    public ChangePasswordService changePasswordService(
        final PasswordEncoder passwordEncoder,
        final IUserRepository userRepository,
        final ServerEventPublisher serverEventPublisher
    ) {
        return new ChangePasswordService(passwordEncoder, userRepository, serverEventPublisher);
    }

    /**
     * The concrete ProcessManagerImpl, whose createPasswordResetTicket the service calls.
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

    @Bean
    PipTrackNewUserAccountCreatedFromSignupService pipTrackNewUserAccountCreatedFromSignupService(
        @Qualifier("pipClient") final PipClient pipClient,
        final IUserRepository userRepository,
        final IConfigManager configManager,
        final EmitUserPipTrackingStateService emitUserPipTrackingStateService
    ) {
        return new PipTrackNewUserAccountCreatedFromSignupService(pipClient, userRepository, configManager, emitUserPipTrackingStateService);
    }
}
