-- Permissions: users, an org tree, an app with an entity and its items, direct grants and a forbid,
-- a common role, a business role, field and data rules, and an operation rule.
-- Users: 1 super user, 7 and 8 ordinary users, 9 a copy target.
DELETE FROM t_sec_user;
INSERT INTO t_sec_user (fid, fnumber, fname, fenable, fusertype) VALUES
 (1, 'admin', 'Administrator', '1', '1'), (7, 'u7', 'Wang', '1', '1'), (8, 'u8', 'Li', '1', '1'), (9, 'u9', 'Zhao', '1', '1');
DELETE FROM t_perm_superuser;
INSERT INTO t_perm_superuser (fid, fuserid) VALUES (1, 1);
-- Orgs in view 15: 100 > 101 > 102, and 200 beside them.
DELETE FROM t_org_org;
INSERT INTO t_org_org (fid, fnumber, fname, fenable) VALUES
 (100, 'HQ', 'Head office', '1'), (101, 'EAST', 'East', '1'), (102, 'SH', 'Shanghai', '1'), (200, 'WEST', 'West', '1');
DELETE FROM t_org_view;
INSERT INTO t_org_view (fid, fnumber) VALUES (15, '15');
DELETE FROM t_org_structure;
INSERT INTO t_org_structure (fviewid, forgid, fparentid) VALUES (15, 100, 0), (15, 101, 100), (15, 102, 101), (15, 200, 0);
-- App APP1 with entity bd_material (function control by org, org field "org") and its items.
DELETE FROM t_meta_bizapp WHERE fid = 'APP1';
INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid, fdeploystatus) VALUES ('APP1', 'app1', 'CLD1', '2');
DELETE FROM t_meta_bizapp_l;
INSERT INTO t_meta_bizapp_l (fid, flocaleid, fname) VALUES ('APP1', 'zh_CN', 'Basic data');
DELETE FROM t_meta_entitydesign;
INSERT INTO t_meta_entitydesign (fid, fnumber, fbizappid, fistemplate, ftype, fmodeltype, fdata) VALUES
 ('E1', 'bd_material', 'APP1', '0', '0', 'BaseFormModel',
  '{"permissionControlType":{"controlFunction":true,"dimension":"DIM_ORG","dataDimensionField":"org","orgViewNumber":"15"}}');
DELETE FROM t_meta_entitydesign_l;
INSERT INTO t_meta_entitydesign_l (fid, flocaleid, fname) VALUES ('E1', 'zh_CN', 'Material');
DELETE FROM t_meta_mainentityinfo;
INSERT INTO t_meta_mainentityinfo (fid, fnumber, fname, fbizappid) VALUES ('bd_material', 'bd_material', 'Material', 'APP1');
DELETE FROM t_meta_entityobject WHERE fid = 'bd_material';
INSERT INTO t_meta_entityobject (fid, fnumber, fname) VALUES ('bd_material', 'bd_material', 'Material');
DELETE FROM t_perm_ctrltype;
INSERT INTO t_perm_ctrltype (fid, fnumber, fname, fdimtype, fenable) VALUES (1, 'DIM_ORG', 'Organisation', 'bos_org', '1');
DELETE FROM t_perm_permitem;
INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES ('47150e89000000ac', 'view', 'View'), ('4715a0df000000ac', 'modify', 'Modify');
DELETE FROM t_perm_functionperm;
INSERT INTO t_perm_functionperm (fbizappid, fentitytypeid, fpermitemid) VALUES
 ('APP1', 'bd_material', '47150e89000000ac'), ('APP1', 'bd_material', '4715a0df000000ac');
-- User 7: view on 100 with subordinates, modify on 200 only, view forbidden on 102 (headers hold
-- the big control type, their item rows the dimension entity).
DELETE FROM t_perm_userperm;
INSERT INTO t_perm_userperm (fid, fuserid, forgid, fisincludesuborg, fdimtype) VALUES
 ('H1', 7, 100, '1', 'DIM_ORG'), ('H2', 7, 200, '0', 'DIM_ORG');
DELETE FROM t_perm_userpermdetail;
INSERT INTO t_perm_userpermdetail (fid, fentryid, fseq, fuserid, fbizappid, fentitytypeid, fpermitemid, fdimtype, fdimid, fisincludesub) VALUES
 ('H1', 'D1', 0, 7, 'APP1', 'bd_material', '47150e89000000ac', 'bos_org', 100, '1'),
 ('H2', 'D2', 0, 7, 'APP1', 'bd_material', '4715a0df000000ac', 'bos_org', 200, '0');
DELETE FROM t_perm_disfunperm;
INSERT INTO t_perm_disfunperm (fid, fuserid, fbizappid, fentitytypeid, fpermitemid, fdimtype, forgid, fisincludesuborg) VALUES
 (1, 7, 'APP1', 'bd_material', '47150e89000000ac', 'bos_org', 102, '0');
-- User 8: common role R1 (view) on 200; business role 300 (modify) on 101 with subordinates.
DELETE FROM t_perm_role;
INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('R1', 'viewer', 'Viewer', '1');
DELETE FROM t_perm_rolepermdetial;
INSERT INTO t_perm_rolepermdetial (froleid, fbizappid, fentitytypeid, fpermitemid) VALUES ('R1', 'APP1', 'bd_material', '47150e89000000ac');
DELETE FROM t_perm_userrole;
INSERT INTO t_perm_userrole (fid, froleid, fuserid, forgid, fdimtype, fisincludesuborg) VALUES ('UR1', 'R1', 8, 200, 'bos_org', '0');
DELETE FROM t_perm_bizrole;
INSERT INTO t_perm_bizrole (fid, fnumber, fenable) VALUES (300, 'buyer', '1');
DELETE FROM t_perm_bizroleorg;
INSERT INTO t_perm_bizroleorg (fid, forgid, fisincludesuborg) VALUES (300, 101, '1');
DELETE FROM t_perm_bizroleperm;
INSERT INTO t_perm_bizroleperm (fentryid, fid, fbizappid, fentitytypeid, fpermitemid) VALUES (1, 300, 'APP1', 'bd_material', '4715a0df000000ac');
DELETE FROM t_perm_userbizrole;
DELETE FROM t_perm_bizroledisperm;
DELETE FROM t_perm_bizrolecomrole;
DELETE FROM t_perm_userdatarule;
DELETE FROM t_perm_datarule;
DELETE FROM t_perm_userfieldscheme;
DELETE FROM t_perm_admin;
DELETE FROM t_perm_useradmingroup;
INSERT INTO t_perm_userbizrole (fid, fuserid, fbizroleid) VALUES (1, 8, 300);
-- Field rule of user 7 on 101: "price" may not be seen, "name" not edited.
DELETE FROM t_perm_fieldperm;
INSERT INTO t_perm_fieldperm (fid, fname) VALUES ('FP1', 'Material prices');
DELETE FROM t_perm_fieldpermdetail;
INSERT INTO t_perm_fieldpermdetail (fid, fbizappid, fentitytypeid, ffieldname, fcontrolmode) VALUES
 ('FP1', 'APP1', 'bd_material', 'price', '10'), ('FP1', 'APP1', 'bd_material', 'name', '20');
DELETE FROM t_perm_userfieldperm;
INSERT INTO t_perm_userfieldperm (fid, fuserid, ffieldpermid, forgid, fdimtype, fisincludesuborg) VALUES ('UF1', 7, 'FP1', 101, 'DIM_ORG', '1');
-- Data rule (old model) of user 7 in org 101: only materials numbered M1.
DELETE FROM t_perm_dataperm;
INSERT INTO t_perm_dataperm (fid, fnumber, fpermitemid) VALUES ('DP1', 'DP1', '0');
DELETE FROM t_perm_datapermentry;
INSERT INTO t_perm_datapermentry (fentryid, fid, fbizappid, fentitytypeid, frule) VALUES
 (1, 'DP1', 'APP1', 'bd_material', '{"filterRow":[{"fieldName":"number","compareType":"=","value":[{"value":"M1"}]}]}');
DELETE FROM t_perm_userdataperm;
INSERT INTO t_perm_userdataperm (fid, fuserid, forgid, fdatapermid, fdimtype) VALUES ('UD1', 7, 101, 'DP1', 'DIM_ORG');
-- Operation rule of bd_material's "audit": only enabled materials.
DELETE FROM t_perm_operationrule;
INSERT INTO t_perm_operationrule (fid, fname, frule) VALUES
 ('OR1', 'Enabled only', '{"filterRow":[{"fieldName":"enable","compareType":"=","value":[{"value":"1"}]}]}');
DELETE FROM t_perm_operationruleassign;
INSERT INTO t_perm_operationruleassign (fid, fappid, fentitynum, foperationtype, foperationkey, fruleid) VALUES
 ('OA1', 'APP1', 'bd_material', 'audit', 'audit', 'OR1');
-- The app's cloud and runtime entry.
DELETE FROM t_meta_bizcloud;
INSERT INTO t_meta_bizcloud (fid, fnumber) VALUES ('CLD1', 'base');
DELETE FROM t_meta_bizcloud_l;
INSERT INTO t_meta_bizcloud_l (fid, flocaleid, fname) VALUES ('CLD1', 'zh_CN', 'Base cloud');
DELETE FROM t_perm_bizobjapp;
INSERT INTO t_perm_bizobjapp (fbizappid, fbizobjid) VALUES ('APP1', 'bd_material');
DELETE FROM t_meta_appruntime;
INSERT INTO t_meta_appruntime (fid, fappid) VALUES ('RT1', 'APP1');
DELETE FROM t_meta_appruntime_l;
INSERT INTO t_meta_appruntime_l (fappid, flocaleid, fname) VALUES ('APP1', 'zh_CN', 'Basic data');
DELETE FROM t_meta_mainentityinfo_l;
INSERT INTO t_meta_mainentityinfo_l (fid, flocaleid, fname) VALUES ('bd_material', 'zh_CN', 'Material');
-- Operation rule of the user list's "disable": only enabled users; user 9 is disabled.
INSERT INTO t_perm_operationruleassign (fid, fappid, fentitynum, foperationtype, foperationkey, fruleid) VALUES
 ('OA2', 'APP1', 'bos_user', 'disable', 'disable', 'OR1');
UPDATE t_sec_user SET fenable = '0' WHERE fid = 9;
-- User 8 administers group 50: org 101 and user 7; he may view the user-permission form.
DELETE FROM t_perm_admingroup;
INSERT INTO t_perm_admingroup (fid, fnumber) VALUES (50, 'east-admins');
DELETE FROM t_perm_admingroupdim;
INSERT INTO t_perm_admingroupdim (fentryid, fid, fdimtype, fdimid) VALUES (51, 50, 'bos_org', 101);
DELETE FROM t_perm_admingroupuser;
INSERT INTO t_perm_admingroupuser (fentryid, fid, fuserid) VALUES (52, 50, 7);
INSERT INTO t_perm_useradmingroup (fid, fuserid, fusergroupid) VALUES (53, 8, 50);
INSERT INTO t_perm_userpermdetail (fentryid, fuserid, fentitytypeid, fpermitemid, fdimtype, fdimid, fisincludesub) VALUES
 ('D3', 8, 'bos_usergroup_user', '47150e89000000ac', 'bos_org', 100, '1');
-- New-model rule 1 on the creator property of bd_material for user 7: creators u7 and u8 only.
DELETE FROM t_perm_userdatarule_prop;
INSERT INTO t_perm_datarule (fid, fname, frule) VALUES
 (1, 'Own team', '{"filterRow":[{"fieldName":"number","compareType":"in","value":[{"value":"u7"},{"value":"u8"}]}]}');
INSERT INTO t_perm_userdatarule_prop (fid, fuserid, fdataruleid, fappid, fentitynum, fpropkey, fpropentnum, fdimtype, fdimid, fisincludesub) VALUES
 (1, 7, 1, 'APP1', 'bd_material', 'creator', 'bos_user', 'bos_org', 101, '1');
-- (group 60 is used by the tests for a user-group role)
DELETE FROM t_perm_usrgrprole WHERE fusrgrpid = 60;
DELETE FROM t_sec_usergroupstaff WHERE fusergroupid = 60;
