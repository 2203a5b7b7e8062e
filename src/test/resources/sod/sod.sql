-- Segregation-of-duties scan example: users, org tree, permission items, roles,
-- business roles, groups, direct and disabled permissions, an admin scheme, a super user,
-- three rule groups (permission items, roles, business roles) and one plan holding a rule of each.
INSERT INTO t_sec_user (fid, fnumber, fname, fenable) VALUES
 (1, 'admin', 'Admin', '1'), (11, 'alice', 'Alice', '1'), (12, 'bob', 'Bob', '1'), (13, 'carol', 'Carol', '1'),
 (14, 'dave', 'Dave', '1'), (15, 'erin', 'Erin', '1'), (16, 'frank', 'Frank', '1'), (17, 'gina', 'Gina', '1'),
 (18, 'hank', 'Hank', '0'), (19, 'ivy', 'Ivy', '1'), (20, 'jack', 'Jack', '1');
INSERT INTO t_org_org (fid, fnumber, fname, fenable) VALUES
 (100, 'ROOT', 'Group', '1'), (101, 'EAST', 'East', '1'), (102, 'WEST', 'West', '1'), (103, 'EAST-1', 'East 1', '1');
INSERT INTO t_org_structure (fviewid, forgid, fparentid) VALUES (15, 100, 0), (15, 101, 100), (15, 102, 100), (15, 103, 101);

-- one app in one cloud; a business object with three permission items
INSERT INTO t_meta_bizcloud (fid) VALUES ('c1');
INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid) VALUES ('app1', 'app1', 'c1');
INSERT INTO t_meta_entitydesign (fid, fnumber) VALUES ('ent_bill', 'ent_bill');
INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES ('pi_create', 'create', 'Create'), ('pi_audit', 'audit', 'Audit'), ('pi_view', 'view', 'View');
INSERT INTO t_perm_bizobjapp (fbizappid, fbizobjid) VALUES ('app1', 'ent_bill');
INSERT INTO t_perm_functionperm (fid, fentitytypeid, fpermitemid) VALUES ('f1', 'ent_bill', 'pi_create'), ('f2', 'ent_bill', 'pi_audit');
INSERT INTO t_perm_functionpermquery (fid, fappid, fentitytypeid, fpermitemid, fenable) VALUES
 (1001, 'app1', 'ent_bill', 'pi_create', '1'), (1002, 'app1', 'ent_bill', 'pi_audit', '1'), (1003, 'app1', 'ent_bill', 'pi_view', '0');

-- roles and what they grant
INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES
 ('r_create', 'R-CREATE', 'Creator', '1'), ('r_audit', 'R-AUDIT', 'Auditor', '1'), ('r_both', 'R-BOTH', 'Both', '1');
INSERT INTO t_perm_rolepermdetial (fid, froleid, fbizappid, fentitytypeid, fpermitemid) VALUES
 (1, 'r_create', 'app1', 'ent_bill', 'pi_create'), (2, 'r_audit', 'app1', 'ent_bill', 'pi_audit'),
 (3, 'r_both', 'app1', 'ent_bill', 'pi_create'), (4, 'r_both', 'app1', 'ent_bill', 'pi_audit');
-- user roles on organisations (dave's two roles are on different orgs; hank is disabled;
-- frank is denied the audit item on his org)
INSERT INTO t_perm_userrole (fid, fuserid, froleid, fdimtype, forgid, fisincludesuborg) VALUES
 (1, 11, 'r_create', 'bos_org', 101, '0'), (2, 11, 'r_audit', 'bos_org', 101, '0'),
 (3, 12, 'r_create', 'bos_org', 101, '1'),
 (4, 14, 'r_create', 'bos_org', 101, '0'), (5, 14, 'r_audit', 'bos_org', 102, '0'),
 (6, 16, 'r_create', 'bos_org', 101, '0'), (7, 16, 'r_audit', 'bos_org', 101, '0'),
 (8, 18, 'r_create', 'bos_org', 101, '0'), (9, 18, 'r_audit', 'bos_org', 101, '0'),
 (10, 19, 'r_create', 'bos_org', 101, '0');
INSERT INTO t_perm_disfunperm (fid, fuserid, fbizappid, fentitytypeid, fpermitemid, fdimtype, forgid, fisincludesuborg) VALUES
 (1, 16, 'app1', 'ent_bill', 'pi_audit', 'bos_org', 101, '0');

-- user groups: bob's group audits East 1; ivy's group holds business roles BR1 and BR2
INSERT INTO t_sec_usergroup (fid, fnumber, fname, fenable) VALUES (501, 'G-AUDIT', 'Auditors', '1'), (502, 'G-MIXED', 'Mixed', '1');
INSERT INTO t_sec_usergroupstaff (fid, fusergroupid, fuserid) VALUES (1, 501, 12), (2, 502, 19);
INSERT INTO t_perm_usrgrprole (fid, fusrgrpid, froleid, fdimtype, fdimid, fisincludesub) VALUES (1, 501, 'r_audit', 'bos_org', 103, '0');

-- business roles: BR1 = creator role on West, BR2 = audit item on East, BR3 = both roles
INSERT INTO t_perm_bizrole (fid, fnumber, fname, fenable) VALUES (601, 'BR1', 'West creator', '1'), (602, 'BR2', 'East auditor', '1'), (603, 'BR3', 'Both', '1');
INSERT INTO t_perm_bizrolecomrole (fentryid, fid, froleid) VALUES (1, 601, 'r_create'), (2, 603, 'r_create'), (3, 603, 'r_audit');
INSERT INTO t_perm_bizroleperm (fentryid, fid, fbizappid, fentitytypeid, fpermitemid) VALUES (1, 602, 'app1', 'ent_bill', 'pi_audit');
INSERT INTO t_perm_bizroleorg (fentryid, fid, fdimtype, forgid, fisincludesuborg) VALUES
 (1, 601, 'bos_org', 102, '0'), (2, 602, 'bos_org', 101, '0'), (3, 603, 'bos_org', 101, '0');
INSERT INTO t_perm_userbizrole (fid, fuserid, fbizroleid) VALUES (1, 13, 601), (2, 20, 601), (3, 20, 602);
INSERT INTO t_perm_usrgrpbizrole (fid, fusrgrpid, fbizroleid) VALUES (1, 502, 601), (2, 502, 602);

-- carol is granted the audit item directly on West
INSERT INTO t_perm_userpermdetail (fentryid, fuserid, fbizappid, fentitytypeid, fpermitemid, fdimtype, fdimid, fisincludesub) VALUES
 ('d1', 13, 'app1', 'ent_bill', 'pi_audit', 'bos_org', 102, '0');

-- erin is a super user
INSERT INTO t_perm_superuser (fid, fuserid) VALUES (1, 15);

-- the enabled admin scheme: admin type AT1 holds both items; admin group AG1 (gina) too
INSERT INTO t_perm_admintype (fid, fnumber, fname) VALUES (701, 'AT1', 'Bill admin');
INSERT INTO t_perm_adminscheme (fid, fnumber, fenable) VALUES (2, 'AS-2', '1');
INSERT INTO t_perm_adminschemeentry (fentryid, fid, fadmintype) VALUES (1, 2, 701);
INSERT INTO t_perm_adminschemedetail (fdetailid, fentryid, fbizappid, fentitynum, fpermitemid) VALUES
 (1, 1, 'app1', 'ent_bill', 'pi_create'), (2, 1, 'app1', 'ent_bill', 'pi_audit');
INSERT INTO t_perm_admingroup (fid, fnumber, fname, fenable, fparentid, fadminschemeid) VALUES (801, 'AG1', 'Bill admins', '1', 0, 2);
INSERT INTO t_perm_admingroupfunperm (fid, fusergroupid, fappid, fentitynum, fpermitemid) VALUES
 (1, 801, 'app1', 'ent_bill', 'pi_create'), (2, 801, 'app1', 'ent_bill', 'pi_audit');
INSERT INTO t_perm_useradmingroup (fid, fuserid, fusergroupid) VALUES (1, 17, 801);

-- rule groups, rules (main item; mutex items) and the plan
INSERT INTO t_perm_sodrulegroup (fid, fnumber, fname, fentitytype) VALUES
 (1, 'G-ITEM', 'Permission items', 'perm_functionpermquery'), (2, 'G-ROLE', 'Roles', 'perm_role'), (3, 'G-BIZROLE', 'Business roles', 'perm_busirole');
INSERT INTO t_perm_sodrule (fid, fnumber, fname, fenable, fgroupid, frisk, fmainitem) VALUES
 (11, 'R1', 'Create vs audit', '1', 1, 'high', '1001'),
 (12, 'R2', 'Creator vs auditor role', '1', 2, 'middle', 'r_create'),
 (13, 'R3', 'BR1 vs BR2', '1', 3, 'low', '601');
-- R1's second mutex item (1003, view) is disabled: the report notes it and scans the rest
INSERT INTO t_perm_sodruleentry (fentryid, fid, fmutexitem) VALUES (1, 11, '1002'), (2, 11, '1003'), (3, 12, 'r_audit'), (4, 13, '602');
INSERT INTO t_perm_sodplan (fid, fnumber, fname, fenable) VALUES (21, 'RP-00000001', 'Finance SoD', '1');
INSERT INTO t_perm_sodplanentry (fentryid, fid, fruleid) VALUES (1, 21, 11), (2, 21, 12), (3, 21, 13);
