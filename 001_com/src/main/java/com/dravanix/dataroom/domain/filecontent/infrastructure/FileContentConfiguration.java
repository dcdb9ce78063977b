/*
 * Wires the dataroom file-content domain into Spring by constructing its services and handlers by
 * hand from injected collaborators. A single FileContentDatabaseRepository instance backs both the
 * FileNodes and FileContents beans, and most services reach it through the "fileContents"
 * qualifier alongside the "storageManager" bean. Handlers are composed from the services defined
 * here: allocation pairs the allocate and chunk-registration services, and deletion pairs the
 * delete service with ChunkedFileContents. Spring resolves creation order from these parameter
 * dependencies, not from the order of the methods.
 */
package com.dravanix.dataroom.domain.filecontent.infrastructure;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.dataroom.domain.assignedaccessrole.model.AssignedAccessRoles;
import com.dravanix.dataroom.domain.dataroom.model.Datarooms;
import com.dravanix.dataroom.domain.dataroom.model.FindDataroomName;
import com.dravanix.dataroom.domain.file.model.Files;
import com.dravanix.dataroom.domain.file.model.fileversion.FileVersionInformationService;
import com.dravanix.dataroom.domain.filecontent.application.ContentRetriever;
import com.dravanix.dataroom.domain.filecontent.application.DetermineChunkInformationService;
import com.dravanix.dataroom.domain.filecontent.application.FileContentMultipartUploadService;
import com.dravanix.dataroom.domain.filecontent.model.AllocateFileContentService;
import com.dravanix.dataroom.domain.filecontent.model.CheckFileDownloadableService;
import com.dravanix.dataroom.domain.filecontent.model.ChunkedFileContents;
import com.dravanix.dataroom.domain.filecontent.model.ConstructZippedFileContentsNameService;
import com.dravanix.dataroom.domain.filecontent.model.DeleteChunkedFileContentService;
import com.dravanix.dataroom.domain.filecontent.model.DeleteFileContentService;
import com.dravanix.dataroom.domain.filecontent.model.DownloadFileContentService;
import com.dravanix.dataroom.domain.filecontent.model.FileContents;
import com.dravanix.dataroom.domain.filecontent.model.FileNodes;
import com.dravanix.dataroom.domain.filecontent.model.RegisterChunkedFileContentService;
import com.dravanix.dataroom.domain.filecontent.model.ReviewFile;
import com.dravanix.dataroom.domain.filecontent.model.ReviewFileService;
import com.dravanix.dataroom.domain.filecontent.model.StartFileContentChunkUploadingService;
import com.dravanix.dataroom.domain.filecontent.model.StartFileContentUploadingService;
import com.dravanix.dataroom.domain.filecontent.model.UploadFileContentChunkService;
import com.dravanix.dataroom.domain.filecontent.model.UploadFileContentService;
import com.dravanix.dataroom.domain.folder.model.Folders;
import com.dravanix.domain.commons.infrastructure.DomainEventPublisher;
import com.dravanix.server.authentication.IAuthenticationRetriever;
import com.dravanix.server.manager.quota.IQuotaManager;
import com.dravanix.server.manager.storage.IStorageManager;
import com.dravanix.server.persistence.misc.ISegmentRepository;
import com.dravanix.server.persistence.node.IFileNodeRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.storage.Storage;
import com.dravanix.user.domain.user.model.SecutransferUsers;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.AsyncTaskExecutor;

/**
 * With proxyBeanMethods false, bean methods are not proxied, so calling one from another would
 * create a fresh instance; every dependency here therefore arrives as a method parameter instead.
 */
@Configuration(proxyBeanMethods = false)
public class FileContentConfiguration {

  @Bean
  AllocateFileContentHandler allocateFileContentHandler(
      final AllocateFileContentService allocateFileContentService,
      final RegisterChunkedFileContentService registerChunkedFileContentService) {
    // The handler gets both the allocation service and the chunk-registration service as separate
    // beans, so either can be replaced without touching the other.
    return new AllocateFileContentHandler(allocateFileContentService,
        registerChunkedFileContentService);
  }

  /**
   * The "fileContents" qualifier matches the bean produced by fileContents() below, so allocation
   * writes go through the same repository instance that fileNodes() creates.
   */
  @Bean
  AllocateFileContentService allocateFileContentService(
      @Qualifier("fileContents") final FileContents fileContents,
      @Qualifier("storageManager") final IStorageManager storageManager) {
    return new AllocateFileContentService(fileContents, storageManager);
  }

  /**
   * Downloadability depends on assigned access roles, the stored content and its version
   * information; the resulting bean is injected into downloadFileContentService.
   */
  @Bean
  CheckFileDownloadableService checkFileDownloadableService(
      final AssignedAccessRoles assignedAccessRoles,
      @Qualifier("fileContents") final FileContents fileContents,
      final FileVersionInformationService fileVersionInformationService) {
    return new CheckFileDownloadableService(assignedAccessRoles, fileContents,
        fileVersionInformationService);
  }

  @Bean
  ConstructZippedFileContentsNameService constructZippedFileContentsNameService(
      @Qualifier("findDataroomName") final FindDataroomName findDataroomName, final Folders folders) {
    return new ConstructZippedFileContentsNameService(findDataroomName, folders);
  }

  /**
   * Files and Folders carry no qualifier and are resolved by type alone, so the context must hold
   * exactly one bean of each type, or mark one as primary.
   */
  @Bean
  ContentRetriever contentRetriever(final Files files, final Folders folders) {
    return new ContentRetriever(files, folders);
  }

  /**
   * The deletion handler takes ChunkedFileContents directly rather than
   * deleteChunkedFileContentService, which is built as a separate bean just below.
   */
  @Bean
  DeleteFileContentHandler deleteFileContentHandler(
      final DeleteFileContentService deleteFileContentService,
      final ChunkedFileContents chunkedFileContents) {
    return new DeleteFileContentHandler(deleteFileContentService, chunkedFileContents);
  }

  @Bean
  DeleteFileContentService deleteFileContentService(
      @Qualifier("fileContents") final FileContents fileContents) {
    return new DeleteFileContentService(fileContents);
  }

  @Bean
  DeleteChunkedFileContentService deleteChunkedFileContentService(
      final ChunkedFileContents chunkedFileContents) {
    return new DeleteChunkedFileContentService(chunkedFileContents);
  }

  /**
   * Reuses the checkFileDownloadableService bean above, so downloads and the permission check
   * share one instance and the same FileContents repository.
   */
  @Bean
  DownloadFileContentService downloadFileContentService(
      final CheckFileDownloadableService checkFileDownloadableService,
      @Qualifier("storageManager") final IStorageManager storageManager,
      @Qualifier("fileContents") final FileContents fileContents,
      final SecutransferUsers secutransferUsers) {
    return new DownloadFileContentService(checkFileDownloadableService, storageManager,
        fileContents, secutransferUsers);
  }

  /**
   * The method name makes the bean name fileContentMultipartUploader, which differs from its type
   * name; any qualifier lookup must use that name. It receives the executor registered as
   * fileUploadAsyncTaskExecutor.
   */
  @Bean
  FileContentMultipartUploadService fileContentMultipartUploader(
      final StartFileContentUploadingService startFileContentUploadingService,
      final StartFileContentChunkUploadingService startFileContentChunkUploadingService,
      final UploadFileContentService uploadFileContentService,
      final UploadFileContentChunkService uploadFileContentChunkService,
      @Qualifier("configManager") final IConfigManager configManager,
      final IAuthenticationRetriever authenticationRetriever,
      final DetermineChunkInformationService determineChunkInformationService,
      @Qualifier("fileUploadAsyncTaskExecutor") final AsyncTaskExecutor fileUploadExecutor,
      final Files files,
      @Qualifier("datarooms") final Datarooms datarooms) {
    return new FileContentMultipartUploadService(startFileContentUploadingService,
        startFileContentChunkUploadingService, uploadFileContentService,
        uploadFileContentChunkService, configManager, authenticationRetriever,
        determineChunkInformationService, fileUploadExecutor, files, datarooms);
  }

  /**
   * FileNodes is created as a FileContentDatabaseRepository that combines the user, file-node and
   * segment repositories, the quota, config and storage managers, the event publisher and Storage.
   */
  @Bean
  FileNodes fileNodes(final Files files, final IUserRepository userRepository,
      @Qualifier("quotaManager") final IQuotaManager quotaManager,
      @Qualifier("configManager") final IConfigManager configManager,
      final IFileNodeRepository fileNodeRepository,
      final ISegmentRepository segmentRepository,
      @Qualifier("storageManager") final IStorageManager storageManager,
      final DomainEventPublisher domainEventPublisher,
      final Storage storage) {
    return new FileContentDatabaseRepository(files, userRepository, quotaManager, configManager,
        fileNodeRepository, segmentRepository, storageManager, domainEventPublisher, storage);
  }

  /**
   * The cast exposes the same instance under a second type; it succeeds only if the FileNodes bean
   * also implements FileContents, otherwise context startup fails with a ClassCastException.
   */
  @Bean
  FileContents fileContents(final FileNodes fileNodes) {
    return (FileContents) fileNodes;
  }

  /**
   * ReviewFileService reads the same repository through the "fileContents" qualifier, together
   * with Files, access roles and SecutransferUsers.
   */
  @Bean
  ReviewFileService reviewFileService(final ReviewFile reviewFile,
      @Qualifier("fileContents") final FileContents fileContents,
      final Files files, final AssignedAccessRoles assignedAccessRoles,
      final SecutransferUsers secutransferUsers) {
    return new ReviewFileService(reviewFile, fileContents, files, assignedAccessRoles,
        secutransferUsers);
  }

  /**
   * Uploads use the same FileContents and storage-manager pair as allocation, so both act on one
   * repository instance.
   */
  @Bean
  UploadFileContentService uploadFileContentService(
      @Qualifier("fileContents") final FileContents fileContents,
      @Qualifier("storageManager") final IStorageManager storageManager) {
    return new UploadFileContentService(fileContents, storageManager);
  }
}
