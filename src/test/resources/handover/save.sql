-- The handover form saves record 102: user 13 is handed over to 15.
INSERT INTO t_user_handover (fid, fbd_fromid, fbd_toid, fcreatetime) VALUES (102, 13, 15, CURRENT_TIMESTAMP);
