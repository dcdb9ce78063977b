--liquibase formatted sql

-- The uploads the storage domain expects: the stored file's id, the part of the program that takes
-- it, its size, the SHA-256 hash of its permit and when the permit expires.
--changeset dravanix:storage-uploads-storageupload
CREATE TABLE `STORAGEUPLOAD` (
  `FILEID` varchar(36) NOT NULL,
  `OWNINGCONTEXT` varchar(32) NOT NULL,
  `SIZE` bigint(20) NOT NULL,
  `PERMITHASH` char(64) NOT NULL,
  `EXPIRESAT` datetime(6) NOT NULL,
  PRIMARY KEY (`FILEID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
