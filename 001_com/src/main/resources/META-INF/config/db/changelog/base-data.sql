--liquibase formatted sql

-- The data a fresh database needs before the server starts: the roles the code checks, the five
-- built-in user groups with their roles, and the anonymous system user that stands for visitors
-- who are not logged in. The root administrator is not created here; the server setup does that.
-- Every built-in group holds ROLE_ANONYMOUS, because pages and services open to everyone check
-- that authority for logged-in users as well. Lower ranks win where a user's groups disagree.

--changeset dravanix:base-data-roles
INSERT INTO `ROLE` (`UUID`, `AUTHORITY`, `LICENSED`, `SECUROOMLICENSED`) VALUES
  ('2af493d0-d228-49f8-9b46-4cb88228fab7', 'ROLE_ROOT', 0, 0),
  ('9fd17a09-3d78-409c-adfe-d88af1c18aa5', 'ROLE_ADMIN', 0, 0),
  ('92adfb9d-d20f-4c00-b9e5-0594531f6bc9', 'ROLE_USER_ADMIN', 0, 0),
  ('71e48c81-f6d3-471a-b143-9269ab26a1aa', 'ROLE_AUDITOR', 0, 0),
  ('e724966c-bcbb-47ab-aca0-5668b3b2093d', 'ROLE_UI_USER', 0, 0),
  ('05331395-fac6-47da-9baf-642a9e690875', 'ROLE_ANONYMOUS', 0, 0),
  ('2fc19ee4-84dc-4358-83eb-cb58a3a44f53', 'ROLE_SENDER', 1, 0),
  ('0167fca9-1874-4fd7-9062-159ca1928621', 'ROLE_SENDER_EXTERNAL', 1, 0),
  ('d5c39306-3270-45f6-ae78-935a6dc2a7c0', 'ROLE_RECEIVER', 0, 0),
  ('33e16820-2751-4ec0-ba05-e5f9ec0b6e48', 'ROLE_RECEIVER_ANONYMOUS', 0, 0),
  ('823965f6-76c9-403f-8f14-0f9e73f4c45e', 'ROLE_SUBMITTER', 0, 0),
  ('50627856-153d-4bb9-abfd-843130d00eab', 'ROLE_SUBMITBOX_OWNER', 1, 0),
  ('632f29fd-9d73-4859-8c38-e8737f71cfe9', 'ROLE_OUTLOOK', 1, 0),
  ('b17e81b2-0060-49c6-9b7e-0f5fdd4ec826', 'ROLE_SECUFORMS', 1, 0),
  ('b3369af1-1dcc-4599-9c5f-b5cea6bf9050', 'ROLE_SECUROOMS_USER', 0, 1),
  ('9aa24d3c-8474-42be-8689-1a2527800c0c', 'ROLE_SECUROOMS_CREATOR', 0, 1),
  ('ed7d2b4b-84ea-4ed5-8f9a-6a77441b992e', 'ROLE_SECUROOMS_SHARER', 0, 1),
  ('0b7d0911-c647-4236-bee6-96f319d067e0', 'ROLE_SECUROOMS_DRIVE', 0, 1),
  ('0393d359-405e-496f-9e11-4c7bf499a6e6', 'ROLE_SECUROOMS_PUBLIC_LINK_MANAGER', 0, 1),
  ('8909e8f1-dfee-4a81-8a31-fc44be2a1b09', 'ROLE_SECUROOMS_GROUP_MANAGER', 0, 1),
  ('aaba2298-bbd0-4ca8-8f8f-c7aba2e8100d', 'ROLE_SECUFLOWS_ACCESS', 0, 0),
  ('5dc572f8-7827-4cb7-87bc-ae471423e29f', 'ROLE_OAUTH2_USER', 0, 0),
  ('7602366e-905f-40b1-b3c5-22eba2303b15', 'ROLE_SHARES_CAN_CREATE', 0, 0),
  ('87699c58-7423-4a15-bde7-c3e00406f831', 'ROLE_SHARES_CAN_INVITE', 0, 0),
  ('c2672c33-94f9-4946-9c8b-80cd3909386f', 'ROLE_SHARES_CAN_WRITE', 0, 0);

-- USERGROUPTYPE 10 marks a licensed group: its members count as licensed accounts. All five
-- groups are created with the server and keep their fixed roles; only the anonymous group is
-- filled by the system itself.
--changeset dravanix:base-data-usergroups
INSERT INTO `USERGROUP` (`UUID`, `NAME`, `DESCRIPTION`, `RANK`, `USERGROUPTYPE`, `SYSTEMGROUP`, `FIXEDGROUP`, `SYSTEMMANAGEDGROUP`) VALUES
  ('62441af2-ed46-452a-93c0-450f5d2eacba', 'GROUP_ROOT', 'Root administrators of the server', 0, 0, 1, 1, 0),
  ('a90dc4b4-41e8-4325-8053-ab9f8cc81f7c', 'GROUP_ADMIN', 'Administrators', 1, 10, 1, 1, 0),
  ('c89a15f3-a84d-4d5d-8abc-86f8801fcb61', 'GROUP_EMPLOYEE', 'Employees', 2, 10, 1, 1, 0),
  ('385d7fff-f475-47ad-8aaa-2ee09852ab4e', 'GROUP_GUEST', 'Guests', 3, 0, 1, 1, 0),
  ('a337d0d2-c9fa-4b34-8899-ecec1ba1725c', 'GROUP_ANONYMOUS', 'Visitors who are not logged in', 4, 0, 1, 1, 1);

--changeset dravanix:base-data-usergroup-roles
INSERT INTO `USERGROUP_ROLE` (`USERGROUP_ID`, `ROLES_ID`)
  SELECT g.`ID`, r.`ID` FROM `USERGROUP` g JOIN `ROLE` r
  WHERE g.`NAME` = 'GROUP_ROOT'
    AND r.`AUTHORITY` IN ('ROLE_ANONYMOUS', 'ROLE_UI_USER', 'ROLE_ROOT', 'ROLE_ADMIN', 'ROLE_USER_ADMIN',
                          'ROLE_RECEIVER');
INSERT INTO `USERGROUP_ROLE` (`USERGROUP_ID`, `ROLES_ID`)
  SELECT g.`ID`, r.`ID` FROM `USERGROUP` g JOIN `ROLE` r
  WHERE g.`NAME` = 'GROUP_ADMIN'
    AND r.`AUTHORITY` IN ('ROLE_ANONYMOUS', 'ROLE_UI_USER', 'ROLE_ADMIN', 'ROLE_USER_ADMIN', 'ROLE_SENDER',
                          'ROLE_SENDER_EXTERNAL', 'ROLE_RECEIVER', 'ROLE_SUBMITBOX_OWNER', 'ROLE_OUTLOOK');
INSERT INTO `USERGROUP_ROLE` (`USERGROUP_ID`, `ROLES_ID`)
  SELECT g.`ID`, r.`ID` FROM `USERGROUP` g JOIN `ROLE` r
  WHERE g.`NAME` = 'GROUP_EMPLOYEE'
    AND r.`AUTHORITY` IN ('ROLE_ANONYMOUS', 'ROLE_UI_USER', 'ROLE_SENDER', 'ROLE_SENDER_EXTERNAL', 'ROLE_RECEIVER',
                          'ROLE_SUBMITBOX_OWNER', 'ROLE_OUTLOOK');
INSERT INTO `USERGROUP_ROLE` (`USERGROUP_ID`, `ROLES_ID`)
  SELECT g.`ID`, r.`ID` FROM `USERGROUP` g JOIN `ROLE` r
  WHERE g.`NAME` = 'GROUP_GUEST'
    AND r.`AUTHORITY` IN ('ROLE_ANONYMOUS', 'ROLE_UI_USER', 'ROLE_RECEIVER', 'ROLE_SUBMITTER');
INSERT INTO `USERGROUP_ROLE` (`USERGROUP_ID`, `ROLES_ID`)
  SELECT g.`ID`, r.`ID` FROM `USERGROUP` g JOIN `ROLE` r
  WHERE g.`NAME` = 'GROUP_ANONYMOUS'
    AND r.`AUTHORITY` = 'ROLE_ANONYMOUS';

-- The anonymous user: a system user named anonymoususer (usernames are stored lowercased) with the
-- address anonymous@localhost.com, under which the user administration, the delivery notices and
-- the user domain look for it; in GROUP_ANONYMOUS only. Its password hash is a placeholder that no password hashes to, so nobody
-- can log in as it.
--changeset dravanix:base-data-anonymous-user
INSERT INTO `USER` (`UUID`, `USERNAME`, `ADDRESS`, `PASSWORDHASH`, `SESSIONREVISION`, `STATE`, `ENABLED`,
                    `SYSTEMUSER`, `SYSTEMMANAGEDUSER`, `SUPERUSER`, `ACCOUNTTYPE`, `ASSIGNEDLICENSETYPE`,
                    `AUTOMATICALLYGENERATED`, `E2EENABLED`, `ISLDAPUSER`, `ISSAMLUSER`, `PIPENABLED`, `SENDEMAILS`,
                    `TFAOBLIGATED`, `CURRENTLOGINDATE`, `FORCENEWPASSWORDDATE`, `LASTCLEANUPREMINDERSENT`,
                    `LASTENABLED`, `LASTLOGIN`) VALUES
  ('90d4f752-3af2-4214-b078-012a487705cb', 'anonymoususer', 'anonymous@localhost.com', 'ANONYMOUS_USER_NO_PASSWORD_HASH',
   '5ef39760-d49c-4fac-998a-095d7b78e71e', 40, 1,
   1, 0, 0, 0, 0,
   0, 0, 0, 0, 0, 0,
   0, 0, 0, 0,
   0, 0);
INSERT INTO `USER_USERGROUP` (`USER_ID`, `GROUPS_ID`)
  SELECT u.`ID`, g.`ID` FROM `USER` u JOIN `USERGROUP` g
  WHERE u.`USERNAME` = 'anonymoususer' AND g.`NAME` = 'GROUP_ANONYMOUS';
