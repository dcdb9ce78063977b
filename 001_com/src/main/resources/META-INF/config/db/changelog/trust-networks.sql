--liquibase formatted sql

--changeset dravanix:trust-networks-peer
CREATE TABLE `TRUST_NETWORK_PEER` (
  `UUID` binary(16) NOT NULL,
  `URL` varchar(2048) NOT NULL,
  `TOKEN` varchar(255) NOT NULL,
  `MIRROR_USER_UUID` varchar(36) DEFAULT NULL,
  PRIMARY KEY (`UUID`),
  KEY `IDX_TRUST_NETWORK_PEER_MIRROR_USER` (`MIRROR_USER_UUID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
