package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.PermissionControlType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.upgrade.UpgradeHelper;
import kd.bos.metadata.upgrade.UpgradeStrategy;

/**
 * 权限公共工具
 */
public class PermCommonUtil {


    // step 9: permission entities (t_perm_ent), their failed initialisations (t_perm_ent_upfail)

    private static final Log permEntLogger = LogFactory.getLog(PermCommonUtil.class);

    /**
     * 权限实体初始化：每个主实体（fmasterid 为空或为 null 文本）按其设计写入 t_perm_ent
     */
    public static void initPermEntData(Date createTime, long creatorId) {
        Set<String> entNumSet = DB.query(DBRoute.meta, "select fnumber, fmasterid from t_meta_entitydesign", rs -> {
            Set<String> result = new HashSet<>(8);
            while (rs.next()) {
                String fmasterid = null == rs.getString("fmasterid") ? "" : rs.getString("fmasterid").trim();
                if (fmasterid.isEmpty() || Objects.equals("null", fmasterid)) {
                    result.add(rs.getString("fnumber"));
                }
            }
            return result;
        });
        saveToPermEnt(createTime, creatorId, readEntityMetas(entNumSet), null, "");
    }

    /**
     * 将实体保存到权限实体 t_perm_ent（先删后插）；读不到设计或写入失败的实体记入 t_perm_ent_upfail，
     * 成功的从中移除
     */
    public static void saveToPermEnt(Date createTime, long creatorId, Map<String, EntityMetadata> entMetMap,
                                     UpgradeStrategy upgradeStrategy, String appGroup) {
        String permEntTable = UpgradeHelper.getTableName("t_perm_ent", upgradeStrategy, appGroup);
        String upFailTable = UpgradeHelper.getTableName("t_perm_ent_upfail", upgradeStrategy, appGroup);
        List<Object[]> failList = new ArrayList<>(8);
        for (Map.Entry<String, EntityMetadata> one : entMetMap.entrySet()) {
            String entNum = one.getKey();
            EntityMetadata entityMetadata = one.getValue();
            Object[] entNumParam = new Object[]{entNum};
            try {
                if (null == entityMetadata) {
                    throw new IllegalStateException("entity design not found");
                }
                PermissionControlType ctrlType = null == entityMetadata.getPermissionControlType()
                        ? new PermissionControlType() : entityMetadata.getPermissionControlType();
                DB.execute(DBRoute.basedata, "delete from " + permEntTable + " where fentnum = ?", entNumParam);
                DB.execute(DBRoute.basedata, "insert into " + permEntTable + " (fentnum, fbizappid, fcontrolfunction, "
                        + "fdatadimfield, fassistdimfield, fcreatorid, fcreatetime) values (?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{entNum, entityMetadata.getBizappId(), ctrlType.isControlFunction() ? "1" : "0",
                                ctrlType.getDataDimensionField(), ctrlType.getDataAssistDimensionField(), creatorId, createTime});
                DB.execute(DBRoute.basedata, "delete from " + upFailTable + " where fentnum = ?", entNumParam);
            } catch (Exception e) {
                permEntLogger.warn("PermCommonUtil.saveToPermEnt error, entNum:{}, error:{}", entNum, e.getMessage());
                failList.add(entNumParam);
            }
        }
        if (failList.isEmpty()) {
            return;
        }
        DB.executeBatch(DBRoute.basedata, "delete from " + upFailTable + " where fentnum = ?", failList);
        DB.executeBatch(DBRoute.basedata, "insert into " + upFailTable + " (fentnum) values (?)", failList);
    }

    /**
     * 重试初始化失败的权限实体（t_perm_ent_upfail），返回全部权限实体的权限控制类型
     */
    public static Map<String, PermissionControlType> getPermControlTypeOptimize() {
        Set<String> failEntNumSet = DB.query(DBRoute.basedata, "select fentnum from t_perm_ent_upfail", rs -> {
            Set<String> result = new HashSet<>(8);
            while (rs.next()) {
                result.add(rs.getString("fentnum"));
            }
            return result;
        });
        if (!failEntNumSet.isEmpty()) {
            saveToPermEnt(new Date(), RequestContext.get().getCurrUserId(), readEntityMetas(failEntNumSet), null, "");
        }
        return DB.query(DBRoute.basedata,
                "select fentnum, fcontrolfunction, fdatadimfield, fassistdimfield from t_perm_ent", rs -> {
                    Map<String, PermissionControlType> result = new HashMap<>(8);
                    while (rs.next()) {
                        PermissionControlType ctrlType = new PermissionControlType();
                        ctrlType.setControlFunction("1".equals(rs.getString("fcontrolfunction")));
                        ctrlType.setDataDimensionField(rs.getString("fdatadimfield"));
                        ctrlType.setDataAssistDimensionField(rs.getString("fassistdimfield"));
                        result.put(rs.getString("fentnum"), ctrlType);
                    }
                    return result;
                });
    }

    /**
     * 表中全部的 fid
     */
    public static Set<Long> getFidLongSet(String tableName) {
        return DB.query(DBRoute.basedata, "select distinct fid from " + tableName, rs -> {
            Set<Long> result = new HashSet<>(8);
            while (rs.next()) {
                result.add(rs.getLong("fid"));
            }
            return result;
        });
    }

    private static Map<String, EntityMetadata> readEntityMetas(Set<String> entNumSet) {
        Map<String, EntityMetadata> entMetMap = new HashMap<>(entNumSet.size());
        for (String entNum : entNumSet) {
            try {
                entMetMap.put(entNum, MetadataDao.readEntityMeta(entNum));
            } catch (Exception e) {
                permEntLogger.warn("PermCommonUtil.readEntityMetas error, entNum:{}", entNum, e);
                entMetMap.put(entNum, null);
            }
        }
        return entMetMap;
    }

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
