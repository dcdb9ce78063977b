--liquibase formatted sql

-- The version-3 encrypted private key of a user's SecuPass X; the key pair and the version-2 key
-- material stay on the user.
--changeset dravanix:secupass-secupassentity
CREATE TABLE `SECUPASSENTITY` (
  `USERUUID` varchar(36) NOT NULL,
  `ENCRYPTEDPRIVATEKEY` mediumtext NOT NULL,
  PRIMARY KEY (`USERUUID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
