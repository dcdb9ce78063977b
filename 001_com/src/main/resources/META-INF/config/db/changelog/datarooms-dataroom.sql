--liquibase formatted sql

-- The data room table, as far as the notifications read it: a data room's uuid (16 bytes, like
-- the sharer of FILEDATABASEENTITY) and whether it is encrypted end to end. The data room entity
-- completes it when it joins.

--changeset dravanix:datarooms-dataroomdatabaseentity
CREATE TABLE `DATAROOMDATABASEENTITY` (
  `ID` bigint(20) NOT NULL AUTO_INCREMENT,
  `DATAROOMID` binary(16) NOT NULL,
  `ENCRYPTED` bit(1) NOT NULL,
  PRIMARY KEY (`ID`),
  UNIQUE KEY `UK_DATAROOMDATABASEENTITY_DATAROOMID` (`DATAROOMID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The data room's name, which names its zipped downloads.
--changeset dravanix:datarooms-dataroomdatabaseentity-name
ALTER TABLE `DATAROOMDATABASEENTITY` ADD COLUMN `NAME` varchar(255) NOT NULL DEFAULT '';
