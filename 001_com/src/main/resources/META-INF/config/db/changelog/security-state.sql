--liquibase formatted sql

--changeset dravanix:security-state-security_state
CREATE TABLE `SECURITY_STATE` (
  `MAP_NAME` varchar(100) NOT NULL,
  `ENTRY_KEY` varchar(512) NOT NULL,
  `FORMAT` varchar(50) NOT NULL,
  `PAYLOAD` mediumblob NOT NULL,
  `EXPIRES_AT` datetime(3) NOT NULL,
  PRIMARY KEY (`MAP_NAME`,`ENTRY_KEY`),
  KEY `IDX_SECURITY_STATE_EXPIRES_AT` (`EXPIRES_AT`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
