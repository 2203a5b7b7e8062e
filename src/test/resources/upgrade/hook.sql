-- Upgrade: an entity design being saved, with stale permission rows from an earlier save
DELETE FROM t_meta_entitydesign WHERE fid = 'E5';
INSERT INTO t_meta_entitydesign (fid, fnumber, fbizappid, fmasterid) VALUES ('E5', 'inv_bill', 'APP3', NULL);
DELETE FROM t_perm_functionperm;
DELETE FROM t_perm_bizobjapp;
INSERT INTO t_perm_functionperm (fid, fentitytypeid, fpermitemid) VALUES ('1', 'inv_bill', 'OLDITEM');
INSERT INTO t_perm_bizobjapp (fid, fbizobjid, fbizappid) VALUES ('1', 'inv_bill', 'OLDAPP');
