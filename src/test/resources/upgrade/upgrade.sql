-- Upgrade: entity designs, a group-reference rule, a role permission, a failed entity initialisation
DELETE FROM t_meta_entitydesign;
INSERT INTO t_meta_entitydesign (fid, fnumber, fbizappid, fmasterid, fdata) VALUES
 ('E1', 'pur_order', 'APP1', NULL, '{"rootEntity":{"key":"pur_order"},"bizappId":"APP1","permissionControlType":{"controlFunction":true,"dataDimensionField":"org"}}'),
 ('E2', 'pur_order_ext', 'APP1', 'E1', NULL),
 ('E3', 'sal_order', 'APP2', NULL, '{"rootEntity":{"key":"sal_order"},"bizappId":"APP2","permissionControlType":{"controlFunction":false}}'),
 ('E4', 'bad_entity', 'APP2', 'null', NULL);
DELETE FROM t_perm_usrgrprel_ruleent;
DELETE FROM t_perm_usrgrprel_ruleentd;
INSERT INTO t_perm_usrgrprel_ruleent (fid, fgrpreffieldkey, fgrprefbdtype, fgrprefvalue) VALUES
 (101, 'dept', 'bos_org', 'A,,B,'), (102, 'dept', '', 'C'), (103, 'dept', 'bos_org', 'D');
INSERT INTO t_perm_usrgrprel_ruleentd (fentryid, fid, fgrpreffieldkey, fgrprefbdtype, fgrprefvalue, fseq) VALUES
 (9001, 103, 'dept', 'bos_org', 'D', 0);
DELETE FROM t_perm_rolepermdetial;
INSERT INTO t_perm_rolepermdetial (froleid, fbizappid, fentitytypeid, fpermitemid) VALUES ('R1', 'APP1', 'pur_order', 'VIEW');
