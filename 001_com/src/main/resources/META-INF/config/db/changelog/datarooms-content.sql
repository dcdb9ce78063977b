--liquibase formatted sql

-- The content of the data rooms: their state, the files and folders in them, the access roles
-- users hold on them, their public links and the bookkeeping of chunked uploads and cleanups.
-- Uuids are binary(16), most significant half first.

-- Whether a data room is available or in the trash bin.
--changeset dravanix:datarooms-content-dataroom-state
ALTER TABLE `DATAROOMDATABASEENTITY` ADD COLUMN `STATE` varchar(32) NOT NULL DEFAULT 'AVAILABLE';

-- A file's id, name, parent (data room or folder above), version and chunk size (null: one piece).
--changeset dravanix:datarooms-content-file-columns
ALTER TABLE `FILEDATABASEENTITY`
  ADD COLUMN `FILEID` binary(16) NULL,
  ADD COLUMN `NAME` varchar(255) NOT NULL DEFAULT '',
  ADD COLUMN `PARENTID` binary(16) NULL,
  ADD COLUMN `CONTAININGDATAROOM` binary(16) NULL,
  ADD COLUMN `FILEVERSIONSETID` binary(16) NULL,
  ADD COLUMN `FILEVERSION` int(11) NOT NULL DEFAULT 1,
  ADD COLUMN `CHUNKSIZE` bigint(20) NULL,
  ADD COLUMN `REVIEW` varchar(32) NULL,
  ADD UNIQUE KEY `UK_FILEDATABASEENTITY_FILEID` (`FILEID`),
  ADD KEY `IDX_FILEDATABASEENTITY_PARENTID` (`PARENTID`);

-- The folders of the data rooms; PARENTID is the data room or folder directly above.
--changeset dravanix:datarooms-content-folderdatabaseentity
CREATE TABLE `FOLDERDATABASEENTITY` (
  `ID` bigint(20) NOT NULL AUTO_INCREMENT,
  `FOLDERID` binary(16) NOT NULL,
  `NAME` varchar(255) NOT NULL,
  `PARENTID` binary(16) NOT NULL,
  `DATAROOMID` binary(16) NOT NULL,
  `STATUS` varchar(32) NOT NULL DEFAULT 'AVAILABLE',
  PRIMARY KEY (`ID`),
  UNIQUE KEY `UK_FOLDERDATABASEENTITY_FOLDERID` (`FOLDERID`),
  KEY `IDX_FOLDERDATABASEENTITY_PARENTID` (`PARENTID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The roles users hold on a data room (FORFOLDERID null) or on one of its folders.
--changeset dravanix:datarooms-content-assignedaccessroledatabaseentity
CREATE TABLE `ASSIGNEDACCESSROLEDATABASEENTITY` (
  `ID` bigint(20) NOT NULL AUTO_INCREMENT,
  `TOSECUTRANSFERUSERID` binary(16) NOT NULL,
  `FORDATAROOMID` binary(16) NOT NULL,
  `FORFOLDERID` binary(16) NULL,
  `ACCESSROLENAME` varchar(32) NOT NULL,
  PRIMARY KEY (`ID`),
  KEY `IDX_ASSIGNEDACCESSROLEDATABASEENTITY_USER_DATAROOM` (`TOSECUTRANSFERUSERID`, `FORDATAROOMID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The files whose unfinished upload is queued for cleanup.
--changeset dravanix:datarooms-content-filecleanupdatabaseentity
CREATE TABLE `FILECLEANUPDATABASEENTITY` (
  `ID` bigint(20) NOT NULL AUTO_INCREMENT,
  `FILEID` binary(16) NOT NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The public links sharing a data room or folder by token until VALIDUNTIL (null: no expiry).
--changeset dravanix:datarooms-content-publiclinkdatabaseentity
CREATE TABLE `PUBLICLINKDATABASEENTITY` (
  `ID` bigint(20) NOT NULL AUTO_INCREMENT,
  `TOKEN` varchar(255) NOT NULL,
  `PARENTID` binary(16) NOT NULL,
  `DATAROOMID` binary(16) NOT NULL,
  `CREATEDBY` binary(16) NOT NULL,
  `VALIDUNTIL` datetime(6) NULL,
  PRIMARY KEY (`ID`),
  UNIQUE KEY `UK_PUBLICLINKDATABASEENTITY_TOKEN` (`TOKEN`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The chunked uploads of file contents in progress, by the storage slot they write to.
--changeset dravanix:datarooms-content-filecontentchunkeduploaddatabaseentity
CREATE TABLE `FILECONTENTCHUNKEDUPLOADDATABASEENTITY` (
  `ID` bigint(20) NOT NULL AUTO_INCREMENT,
  `STORAGESLOTID` varchar(36) NOT NULL,
  `UPLOADID` varchar(255) NOT NULL,
  `CHUNKSIZE` bigint(20) NOT NULL,
  `FILESIZE` bigint(20) NOT NULL,
  PRIMARY KEY (`ID`),
  UNIQUE KEY `UK_FILECONTENTCHUNKEDUPLOADDATABASEENTITY_STORAGESLOTID` (`STORAGESLOTID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
