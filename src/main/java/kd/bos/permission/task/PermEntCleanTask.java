/*
 * Scheduled clean-up that deletes entity numbers from t_perm_ent and t_perm_ent_upfail. It reads
 * one set of entity numbers from the metadata route and the numbers in the two permission tables
 * from the basedata route. It then computes the numbers to delete in memory with
 * ListUtil.removeAll and deletes them as a batch, one parameter row per number. Both tables are
 * compared against the same metadata set, and any failure is logged and rethrown wrapped in a
 * RuntimeException.
 */
package kd.bos.permission.task;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.StringUtils;

/**
 * //@description: 权限控制平台 - 已删除实体资源的清理
 */
public class PermEntCleanTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(PermEntCleanTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try {
            // 实体设计表中没有主实体ID的实体编码
            Set<String> entityDesignEntNumSet = DB.query(DBRoute.meta,
                    "select fnumber,fmasterid from t_meta_entitydesign ",
                    rs -> {
                        Set<String> result = new HashSet<>(8);
                        while (rs.next()) {
                            // The set keeps entities whose fmasterid is null, blank after
                            // trimming, or the literal text null. For example, a value of " null "
                            // trims to null and is kept, while abc is skipped.
                            String fmasterid = rs.getString("fmasterid");
                            fmasterid = null == fmasterid ? "" : fmasterid;
                            fmasterid = fmasterid.trim();
                            if (Objects.equals("null", fmasterid)) {
                                result.add(rs.getString("fnumber"));
                                continue;
                            }
                            if (StringUtils.isNotEmpty(fmasterid)) {
                                continue;
                            }
                            result.add(rs.getString("fnumber"));
                        }
                        return result;
                    });

            // 实体权限标识表中的数据
            Set<String> permEntNumSet = DB.query(DBRoute.basedata,
            "select fentnum from t_perm_ent ",
            rs -> {
                Set<String> result = new HashSet<>(8);
                while (rs.next()) {
                    result.add(rs.getString("fentnum"));
                }
                return result;
            });

            // 实体权限标识表中需要删除的数据
            Set<String> permEntDelSet = ListUtil.removeAll(permEntNumSet, entityDesignEntNumSet);
            if (null != permEntDelSet && !permEntDelSet.isEmpty()) {
                List<Object[]> paramList = new ArrayList<>(10);
                for (String entNum : permEntDelSet) {
                    paramList.add(new Object[]{entNum});
                }

                StringBuilder sb = new StringBuilder();
                sb.append("delete from t_perm_ent where fentnum = ? ");
                // A single statement runs as a batch on basedata, with one parameter row per
                // entity number.
                DB.executeBatch(DBRoute.basedata, sb.toString(), paramList);
            }

            // 实体权限标识初始化失败数据表中的数据
            Set<String> permEntFailNumSet = DB.query(DBRoute.basedata,
                    "select fentnum from t_perm_ent_upfail ",
                    rs -> {
                        Set<String> result = new HashSet<>(8);
                        while (rs.next()) {
                            result.add(rs.getString("fentnum"));
                        }
                        return result;
                    });
            // 实体权限标识初始化失败数据表中需要删除的数据
            Set<String> permEntFailDelSet = ListUtil.removeAll(permEntFailNumSet, entityDesignEntNumSet);
            if (null != permEntFailDelSet && !permEntFailDelSet.isEmpty()) {
                List<Object[]> paramList = new ArrayList<>(10);
                for (String entNum : permEntFailDelSet) {
                    paramList.add(new Object[]{entNum});
                }

                StringBuilder sb = new StringBuilder();
                sb.append("delete from t_perm_ent_upfail where fentnum = ? ");
                DB.executeBatch(DBRoute.basedata, sb.toString(), paramList);
            }
        } catch (Exception e) {
            log.warn("PermEntInfoCleanTask_execute_error.", e);
            // The warning keeps the stack trace in the log, and the wrapped rethrow makes execute
            // end abnormally.
            throw new RuntimeException(e);
        }
    }

}
