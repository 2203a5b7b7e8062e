-- Encryption schemes: a data scheme (version 1.0, key made on first use, one history version),
-- a file scheme, a disabled one, and LICENCE-SIGNATURE; the file service's scheme parameter.
DELETE FROM t_perm_encryptionscheme;
DELETE FROM t_perm_scheme_versions;
DELETE FROM t_perm_kmspublickey;
INSERT INTO t_perm_encryptionscheme (fid, fnumber, fname, falgorithm, flength, fschemekey, fversion, fenable, fusage, fissystem)
VALUES (1001, 'PHONE', 'Phone numbers', 'AES/CBC/PKCS5Padding', '256', '', '1.0', '1', '0', '0'),
       (1002, 'FILES', 'Attachments', 'AES/CTR/NoPadding', '128', '', '1.0', '1', '1', '0'),
       (1003, 'OLD', 'Retired scheme', 'AES/CBC/PKCS5Padding', '128', '', '1.0', '0', '0', '0'),
       (1004, 'LICENCE-SIGNATURE', 'Licence signature', 'AES/CBC/PKCS5Padding', '256', '', '1.0', '1', '0', '1');
INSERT INTO t_perm_scheme_versions (fid, fversion, fschemekey, ftime)
VALUES (1001, '0.9', 'retired-key', TIMESTAMP '2025-01-01 00:00:00');
DELETE FROM t_bas_formparameter WHERE fformid = 'bos_filesecurityparam';
INSERT INTO t_bas_formparameter (fformid, fkey, fvalue) VALUES ('bos_filesecurityparam', 'file_encrypt_scheme', '{"id":1002}');
