--liquibase formatted sql

-- The data room's file table, as far as the user reports read it: who shared a file (a binary
-- UUID), its size and its state. The data room's file entity completes it when it joins.

--changeset dravanix:datarooms-filedatabaseentity
CREATE TABLE `FILEDATABASEENTITY` (
  `ID` bigint(20) NOT NULL AUTO_INCREMENT,
  `SHARER` binary(16) NOT NULL,
  `SIZE` bigint(20) NOT NULL,
  `STATE` varchar(32) NOT NULL,
  PRIMARY KEY (`ID`),
  KEY `IDX_FILEDATABASEENTITY_SHARER` (`SHARER`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
