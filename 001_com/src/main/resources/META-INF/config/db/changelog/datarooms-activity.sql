--liquibase formatted sql

-- The data room files shared since the last activity digest, in the order they were shared (by
-- ID); the digest job mails them and forgets them. FILEID as in FILEDATABASEENTITY.
--changeset dravanix:datarooms-activity-dataroomfilesharedactivity
CREATE TABLE `DATAROOMFILESHAREDACTIVITY` (
  `ID` bigint(20) NOT NULL AUTO_INCREMENT,
  `FILEID` binary(16) NOT NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
