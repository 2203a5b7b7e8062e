-- Users, user-group categories, groups, a hierarchy, members and one sync rule (user-group examples).
insert into t_sec_user (fid, fnumber, fname, fusertype, fenable) values
 (101, 'zhang', 'Zhang', '1', '1'), (102, 'li', 'Li', '1', '1'), (103, 'wang', 'Wang', '1', '1'), (104, 'zhao', 'Zhao', '1', '0');
insert into t_perm_usrgrpstd (fid, fnumber, fname) values (2001, 'dept', 'Departments'), (1404221671421785088, 'default', 'Default');
insert into t_sec_usergroup (fid, fnumber, fname, fusrgrpstdid, fseted_usrsycrule, fusergrouptypeid) values
 (3001, 'G1', 'Sales', 2001, '1', 1), (3002, 'G2', 'Sales East', 2001, '0', 1),
 (3003, 'G3', 'Sales Shanghai', 2001, '0', 1), (3004, 'G4', 'Finance', 2001, '0', 1);
-- 3001 > 3002 > 3003
insert into t_perm_usrgrp_inh (fid, fparentid, fchildrenid) values (1, 3001, 3002), (2, 3002, 3003);
insert into t_sec_usergroupstaff (fid, fuserid, fusergroupid, ffrom_type) values
 (1, 101, 3001, '1'), (2, 102, 3002, '1'), (3, 103, 3004, '1'), (4, 104, 3004, '1');
-- the members of Sales follow the members of Finance (source bos_usergroupstaff, user field "user")
insert into t_perm_usrgrprel_ruleent (fid, fusrgrpid, fsrcentity, fuserfieldkey, fiscomplexrule, foper, fruleconftype) values
 (5001, 3001, 'bos_usergroupstaff', 'user', '0', 'save', '1');
insert into t_perm_usrgrprel_ruleentd (fentryid, fid, fgrpreffieldkey, fgrprefbdtype, fgrprefvalue) values
 (5101, 5001, 'usergroup', 'bos_usrgrp', '3004');
insert into t_perm_usrgrprole (fid, fusrgrpid, froleid, fdimid, fdimtype) values (1, 3001, 'R1', 100, 'bos_org'), (2, 3002, 'R2', 100, 'bos_org');
-- the host's entity objects, operations, forms and apps that the event-centre hooks read
insert into t_meta_entityobject (fid, fnumber, fname) values ('bos_usergroupstaff', 'bos_usergroupstaff', 'Group members');
insert into t_meta_operation (fentitynumber, fkey, fname) values ('bos_usergroupstaff', 'save', 'Save'), ('bos_usergroupstaff', 'delete', 'Delete');
insert into t_meta_entitydesign (fid, fnumber, fbizappid) values ('d1', 'bos_usergroupstaff', 'app_base'), ('d2', 'bos_usrgrp', 'app_base');
insert into t_meta_bizapp (fid, fnumber, fbizcloudid) values ('app_base', 'base', 'cloud_sys');
