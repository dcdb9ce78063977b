--liquibase formatted sql

-- MySQL functions that the queries call and MariaDB lacks, written as stored functions.

--changeset dravanix:mariadb-uuid_to_bin dbms:mariadb splitStatements:false
CREATE FUNCTION UUID_TO_BIN(uuid VARCHAR(36)) RETURNS BINARY(16) DETERMINISTIC
RETURN UNHEX(REPLACE(uuid, '-', ''));

--changeset dravanix:mariadb-regexp_like dbms:mariadb splitStatements:false
CREATE FUNCTION REGEXP_LIKE(expr LONGTEXT, pattern VARCHAR(1024)) RETURNS BOOLEAN DETERMINISTIC
RETURN expr REGEXP pattern;
