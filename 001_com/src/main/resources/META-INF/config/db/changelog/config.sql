--liquibase formatted sql

--changeset dravanix:config-globalproperty
CREATE TABLE `GLOBALPROPERTY` (
  `PROPERTYKEY` varchar(255) NOT NULL,
  `PROPERTYVALUE` mediumblob DEFAULT NULL,
  PRIMARY KEY (`PROPERTYKEY`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
