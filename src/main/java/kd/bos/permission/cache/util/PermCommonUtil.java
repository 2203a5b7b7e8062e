package kd.bos.permission.cache.util;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 权限公共工具
 */
public class PermCommonUtil {

    // step 3: encryption and signature schemes

    /**
     * 当前数据中心保存的KMS公钥，没有时为空串
     */
    public static String getKmsPublicKey() {
        String publicKey = DB.query(DBRoute.base, "select fpublickey from t_perm_kmspublickey", new Object[0],
                rs -> rs.next() ? rs.getString("fpublickey") : "");
        return publicKey == null ? "" : publicKey;
    }

    /**
     * 保存当前数据中心的KMS公钥，空串即清除
     */
    public static void saveKmsPublicKey(String publicKey) {
        DB.execute(DBRoute.base, "delete from t_perm_kmspublickey", new Object[0]);
        DB.execute(DBRoute.base, "insert into t_perm_kmspublickey (fpublickey) values (?)", new Object[]{publicKey});
    }
}
