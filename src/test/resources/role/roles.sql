-- Roles: users, an org, a control type, common roles with their app/entity, a business role, a user group
INSERT INTO t_sec_user (fid, fnumber, fname, fenable) VALUES (1, 'admin', 'Admin', '1'), (101, 'u101', 'Alice', '1'), (102, 'u102', 'Bob', '1');
INSERT INTO t_perm_superuser (fid, fuserid) VALUES (1, 1);
INSERT INTO t_org_org (fid, fnumber, fname, fenable) VALUES (201, 'ORG1', 'Head office', '1'), (202, 'ORG2', 'Branch', '1');
INSERT INTO t_perm_ctrltype (fid, fnumber, fname, fdimtype, fenable) VALUES (1, 'DIM_ORG', 'Org', 'bos_org', '1');
INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('R1', 'ROLE1', 'Clerk', '1'), ('R2', 'ROLE2', 'Auditor', '1');
INSERT INTO t_perm_rolepermdetial (froleid, fbizappid, fentitytypeid) VALUES ('R1', 'APP1', 'bd_material');
INSERT INTO t_perm_roledatarule (froleid, fappid, fentitynum) VALUES ('R1', 'APP1', 'bd_material');
INSERT INTO t_perm_userformshow (fuserid, fappid, fentitynum) VALUES (101, 'APP1', 'bd_material');
INSERT INTO t_meta_entitydesign (fid, fnumber, fbizappid) VALUES ('F1', 'perm_userrole', 'APP9');
INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid) VALUES ('APP9', 'perm', 'CLOUD1');
INSERT INTO t_bas_sysparameter (fkey, fvalue) VALUES ('enablepermlog', 'true'), ('enablevalidatetime', 'true');
INSERT INTO t_perm_bizrole (fid, fnumber, fenable) VALUES (301, 'BR1', '1');
INSERT INTO t_perm_bizrolecomrole (fentryid, fid, froleid) VALUES (1, 301, 'R1');
INSERT INTO t_perm_bizroleperm (fentryid, fid, fbizappid, fentitytypeid) VALUES (1, 301, 'APP1', 'bd_material');
INSERT INTO t_sec_usergroup (fid, fnumber, fname) VALUES (401, 'G1', 'Group one');
INSERT INTO t_sec_usergroupstaff (fid, fuserid, fusergroupid) VALUES (1, 101, 401);
