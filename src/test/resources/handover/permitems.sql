-- User 11's permission sources: a direct grant, an enabled common role (one item forbidden for the
-- user), a disabled role, and a business role with a grant, a forbidden item and a common role.
DELETE FROM t_perm_userpermdetail;
INSERT INTO t_perm_userpermdetail (fuserid, fbizappid, fentitytypeid, fpermitemid) VALUES (11, 'app1', 'ent_a', 'view');
DELETE FROM t_perm_role;
INSERT INTO t_perm_role (fid, fenable) VALUES ('r1', '1'), ('r2', '0'), ('r3', '1');
DELETE FROM t_perm_rolepermdetial;
INSERT INTO t_perm_rolepermdetial (froleid, fbizappid, fentitytypeid, fpermitemid) VALUES
 ('r1', 'app1', 'ent_a', 'edit'), ('r1', 'app1', 'ent_b', 'delete'), ('r2', 'app2', 'ent_c', 'view'), ('r3', 'app2', 'ent_d', 'audit');
DELETE FROM t_perm_userrole;
INSERT INTO t_perm_userrole (fid, froleid, fuserid) VALUES ('ur1', 'r1', 11), ('ur2', 'r2', 11);
DELETE FROM t_perm_disfunperm;
INSERT INTO t_perm_disfunperm (fuserid, fbizappid, fentitytypeid, fpermitemid) VALUES (11, 'app1', 'ent_b', 'delete');
DELETE FROM t_perm_bizrole;
INSERT INTO t_perm_bizrole (fid, fenable) VALUES (500, '1');
DELETE FROM t_perm_userbizrole;
INSERT INTO t_perm_userbizrole (fuserid, fbizroleid) VALUES (11, 500);
DELETE FROM t_perm_bizroleperm;
INSERT INTO t_perm_bizroleperm (fentryid, fid, fbizappid, fentitytypeid, fpermitemid) VALUES (501, 500, 'app2', 'ent_c', 'new'), (502, 500, 'app2', 'ent_c', 'print');
DELETE FROM t_perm_bizroledisperm;
INSERT INTO t_perm_bizroledisperm (fid, fbizappid, fentitytypeid, fpermitemid) VALUES (500, 'app2', 'ent_c', 'print');
DELETE FROM t_perm_bizrolecomrole;
INSERT INTO t_perm_bizrolecomrole (fentryid, fid, froleid) VALUES (503, 500, 'r3');
