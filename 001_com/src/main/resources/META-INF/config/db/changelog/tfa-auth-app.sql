--liquibase formatted sql

--changeset dravanix:tfa-auth-app-tfaauthappregistration
CREATE TABLE `TFAAUTHAPPREGISTRATION` (
  `USERUUID` varchar(36) NOT NULL,
  `SECRET` varchar(255) NOT NULL,
  `REGISTERED` bit(1) NOT NULL,
  `CREATEDAT` datetime(6) NOT NULL,
  PRIMARY KEY (`USERUUID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
