-- SoD report purge example: plan 22 has five finished reports and one still running,
-- plan 23 one report from 200 days ago. Kept: 90 days, 3 reports a plan (the defaults).
INSERT INTO t_perm_sodplan (fid, fnumber, fname, fenable) VALUES (22, 'RP-00000022', 'Daily SoD', '1'), (23, 'RP-00000023', 'Old SoD', '1');
INSERT INTO t_perm_sodreport (fid, fplanid, frunstatus, fcreatetime) VALUES
 (31, 22, '1', DATEADD('DAY', -1, CURRENT_TIMESTAMP)), (32, 22, '1', DATEADD('HOUR', -49, CURRENT_TIMESTAMP)),
 (33, 22, '2', DATEADD('DAY', -3, CURRENT_TIMESTAMP)), (34, 22, '1', DATEADD('DAY', -4, CURRENT_TIMESTAMP)),
 (35, 22, '3', DATEADD('DAY', -5, CURRENT_TIMESTAMP)), (36, 22, '0', DATEADD('DAY', -6, CURRENT_TIMESTAMP)),
 (41, 23, '1', DATEADD('DAY', -200, CURRENT_TIMESTAMP));
