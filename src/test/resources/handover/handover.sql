-- Users and handovers for the handover examples: 1 is the built-in admin, 20 a robot (user type 6);
-- user 11 is handed over to 13 (record 101, path row of 13).
DELETE FROM t_sec_user;
INSERT INTO t_sec_user (fid, fnumber, fname, fusertype, fenable) VALUES
 (1, 'admin', 'Admin', '1', '1'), (11, 'u11', 'Ann', '1', '1'), (13, 'u13', 'Bob', '1', '1'),
 (15, 'u15', 'Cid', '1', '1'), (17, 'u17', 'Dan', '1', '1'), (20, 'bot', 'Robot', '6', '1');
DELETE FROM t_user_handover;
INSERT INTO t_user_handover (fid, fbd_fromid, fbd_toid, fcreatetime) VALUES (101, 11, 13, CURRENT_TIMESTAMP);
DELETE FROM t_user_handover_path;
INSERT INTO t_user_handover_path (fid, fto, ffrompath, fcreatorid, fcreatetime) VALUES (201, 13, '11,13', 1, CURRENT_TIMESTAMP);
DELETE FROM t_bas_sysparameter;
INSERT INTO t_bas_sysparameter (fkey, fvalue) VALUES ('enablepermlog', 'true');
