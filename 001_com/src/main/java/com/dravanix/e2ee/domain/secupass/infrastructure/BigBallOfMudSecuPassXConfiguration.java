/*
 * Hand-wires the SecuPass X and V2 persistence, domain operations, application services and
 * registration listener as Spring beans, and each method receives its collaborators as parameters.
 * Repositories sit at the bottom. The RegisterSecuPassX, UpdateSecuPassX, ResetSecuPassX and
 * ResetSecuPassV2 operations are built on them. Services wrap those operations together with user
 * lookup and auditing. Beans that need transactions each get their own TransactionTemplate over
 * the shared PlatformTransactionManager.
 */
package com.dravanix.e2ee.domain.secupass.infrastructure;

import com.dravanix.dataroom.domain.assignedaccessrole.model.AssignedAccessRoles;
import com.dravanix.dataroom.domain.dataroom.model.Datarooms;
import com.dravanix.dataroom.domain.folder.model.Folders;
import com.dravanix.domain.commons.infrastructure.DomainEventPublisher;
import com.dravanix.e2ee.domain.files.model.UserFileEncryptedKeys;
import com.dravanix.e2ee.domain.secupass.application.RegisterSecuPassXService;
import com.dravanix.e2ee.domain.secupass.application.ResetSecuPassXService;
import com.dravanix.e2ee.domain.secupass.application.UpdateSecuPassXService;
import com.dravanix.e2ee.domain.secupass.model.InviterGrantsAccessToInvitedUser;
import com.dravanix.e2ee.domain.secupass.model.RegisterSecuPassX;
import com.dravanix.e2ee.domain.secupass.model.ResetSecuPassV2;
import com.dravanix.e2ee.domain.secupass.model.ResetSecuPassX;
import com.dravanix.e2ee.domain.secupass.model.SecuPassRegisteredListener;
import com.dravanix.e2ee.domain.secupass.model.SecuPasses;
import com.dravanix.e2ee.domain.secupass.model.SecuPassesV2;
import com.dravanix.e2ee.domain.secupass.model.SecuPassesX;
import com.dravanix.e2ee.domain.secupass.model.update.UpdateSecuPassX;
import com.dravanix.notification.domain.notification.application.NotifyAboutE2eeDataroomFileAccessToBeGrantedService;
import com.dravanix.secumails.domain.accessDescriptor.application.RegisterKeyPair;
import com.dravanix.server.manager.security.ISecurityManager;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.user.domain.user.application.AuditAccountChanged;
import com.dravanix.user.domain.user.application.FindCurrentlyAuthenticatedService;
import com.dravanix.user.domain.user.model.SecutransferUsers;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * With proxyBeanMethods false, bean methods are not intercepted, so calling one from another would
 * create a fresh instance. Dependencies therefore arrive only as method parameters.
 */
@Configuration(proxyBeanMethods = false)
public class BigBallOfMudSecuPassXConfiguration {

  @Bean
  SecuPassesX secuPassesX(
      @Lazy @Qualifier("securityManager") ISecurityManager securityManager,
      @Lazy IUserRepository userRepository,
      @Lazy SecuPassEntityRepository secuPassEntityRepository,
      @Lazy UserFileEncryptedKeys userFileEncryptedKeys,
      DomainEventPublisher domainEventPublisher,
      RegisterKeyPair registerKeyPair,
      PlatformTransactionManager platformTransactionManager
  ) {
    // The X mapper is composed from the V1 and V2 mappers. The TransactionTemplate is built here
    // with default settings and is not shared with the service beans.
    return new SecuPassXDatabaseRepository(
        securityManager,
        userRepository,
        secuPassEntityRepository,
        userFileEncryptedKeys,
        domainEventPublisher,
        new SecuPassXDatabaseRepository.DomainModelMapper(
            new SecuPassDatabaseRepository.DomainModelMapper(),
            new SecuPassV2DatabaseRepository.DomainModelMapper()
        ),
        registerKeyPair,
        new TransactionTemplate(platformTransactionManager)
    );
  }

  /**
   * The bean is declared with the concrete repository type under the name secuPassesV2, so it can
   * be injected by that type. Unlike the X repository, it takes no key-pair registration,
   * encrypted file keys or transaction template.
   */
  @Bean
  SecuPassV2DatabaseRepository secuPassesV2(
      @Lazy @Qualifier("securityManager") ISecurityManager securityManager,
      @Lazy IUserRepository userRepository,
      DomainEventPublisher domainEventPublisher
  ) {
    return new SecuPassV2DatabaseRepository(securityManager, userRepository,
        domainEventPublisher, new SecuPassV2DatabaseRepository.DomainModelMapper());
  }

  /**
   * Registration takes both the X store and the SecuPasses store.
   */
  @Bean
  RegisterSecuPassX registerSecuPassX(SecuPassesX secuPassesX, SecuPasses secuPasses) {
    return new RegisterSecuPassX(secuPassesX, secuPasses);
  }

  @Bean
  UpdateSecuPassX updateSecuPassX(SecuPassesX secuPassesX) {
    return new UpdateSecuPassX(secuPassesX);
  }

  @Bean
  RegisterSecuPassXService registerSecuPassXService(
      FindCurrentlyAuthenticatedService findCurrentlyAuthenticatedService,
      RegisterSecuPassX registerSecuPassX
  ) {
    return new RegisterSecuPassXService(
        findCurrentlyAuthenticatedService,
        registerSecuPassX
    );
  }

  @Bean
  UpdateSecuPassXService updateSecuPassXService(
      FindCurrentlyAuthenticatedService findCurrentlyAuthenticatedService,
      UpdateSecuPassX updateSecuPassX
  ) {
    return new UpdateSecuPassXService(
        findCurrentlyAuthenticatedService,
        updateSecuPassX
    );
  }

  @Bean
  ResetSecuPassX resetSecuPassX(SecuPassesX secuPassesX) {
    return new ResetSecuPassX(secuPassesX);
  }

  @Bean
  ResetSecuPassV2 resetSecuPassV2(SecuPassesV2 secuPassesV2) {
    return new ResetSecuPassV2(secuPassesV2);
  }

  @Bean
  ResetSecuPassXService resetSecuPassXService(ResetSecuPassX resetSecuPassX,
      ResetSecuPassV2 resetSecuPassV2,
      SecutransferUsers secutransferUsers,
      AuditAccountChanged auditAccountChanged,
      PlatformTransactionManager transactionManager) {
    return new ResetSecuPassXService(resetSecuPassX, resetSecuPassV2, secutransferUsers,
        auditAccountChanged, new TransactionTemplate(transactionManager));
  }

  /**
   * The qualifier selects the Datarooms bean named datarooms.
   */
  @Bean
  InviterGrantsAccessToInvitedUser inviterGrantsAccessToInvitedUser(
      NotifyAboutE2eeDataroomFileAccessToBeGrantedService notificationService,
      @Qualifier("datarooms") Datarooms datarooms,
      AssignedAccessRoles assignedAccessRoles,
      Folders folders
  ) {
    return new InviterGrantsAccessToInvitedUser(notificationService, datarooms,
        assignedAccessRoles, folders);
  }

  /**
   * The listener receives the InviterGrantsAccessToInvitedUser built just above, which holds the
   * notification service, datarooms, assigned access roles and folders.
   */
  @Bean
  SecuPassRegisteredListener secuPassRegisteredListener(
      InviterGrantsAccessToInvitedUser inviterGrantsAccessToInvitedUser
  ) {
    return new SecuPassRegisteredListener(inviterGrantsAccessToInvitedUser);
  }
}
