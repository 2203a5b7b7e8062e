-- Administrators, run after perm.sql: user 11 is in admin group 5000000002 (level 2, under the
-- root group), whose entities (new model) are bos_x of APP2; user 12 has admin type 701, whose
-- enabled admin scheme (old model) lists the same entity. APP2 lies in the system cloud.
INSERT INTO t_sec_user (fid, fnumber, fname, fenable, fusertype) VALUES (11, 'u11', 'Qian', '1', '1'), (12, 'u12', 'Sun', '1', '1');
INSERT INTO t_meta_bizcloud (fid, fnumber) VALUES ('83bfebc800000bac', 'sys');
INSERT INTO t_meta_bizcloud_l (fid, flocaleid, fname) VALUES ('83bfebc800000bac', 'zh_CN', 'System cloud');
INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid, fdeploystatus) VALUES ('APP2', 'app2', '83bfebc800000bac', '2');
INSERT INTO t_meta_bizapp_l (fid, flocaleid, fname) VALUES ('APP2', 'zh_CN', 'System');
INSERT INTO t_meta_mainentityinfo (fid, fnumber, fname, fbizappid, fdentityid, fmodeltype) VALUES ('bos_x', 'bos_x', 'X', 'APP2', 'E2', 'BaseFormModel');
INSERT INTO t_meta_mainentityinfo_l (fid, flocaleid, fname) VALUES ('bos_x', 'zh_CN', 'X form');
INSERT INTO t_perm_admingroup (fid, fnumber, flevel, fparentid) VALUES (5000000001, 'root', 1, 0), (5000000002, 'sys-admins', 2, 5000000001);
DELETE FROM t_perm_admingroupfunperm;
INSERT INTO t_perm_admingroupfunperm (fid, fusergroupid, fappid, fentitynum) VALUES (1, 5000000002, 'APP2', 'bos_x');
INSERT INTO t_perm_useradmingroup (fid, fuserid, fusergroupid) VALUES (54, 11, 5000000002);
DELETE FROM t_perm_admintype;
INSERT INTO t_perm_admintype (fid, fnumber, fname) VALUES (701, 'AT1', 'System admin');
INSERT INTO t_perm_admin (fid, fuserid, fadmintype) VALUES (1, 12, 701);
DELETE FROM t_perm_adminscheme;
DELETE FROM t_perm_adminschemeentry;
DELETE FROM t_perm_adminschemedetail;
INSERT INTO t_perm_adminscheme (fid, fnumber, fenable) VALUES (2, 'AS1', '1');
INSERT INTO t_perm_adminschemeentry (fentryid, fid, fadmintype) VALUES (3, 2, 701);
INSERT INTO t_perm_adminschemedetail (fdetailid, fentryid, fbizappid, fentitynum) VALUES (4, 3, 'APP2', 'bos_x');
