-- The handover form deletes record 102 (13 -> 15).
DELETE FROM t_user_handover WHERE fid = 102;
