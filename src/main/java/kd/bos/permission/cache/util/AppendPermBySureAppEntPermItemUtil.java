/*
 * Upgrade step that grants roles a target permission wherever they hold a source one, through a
 * single insert-select on t_perm_rolepermdetial. appendRolePerm is shared with the other append
 * utilities, which pass nulls to widen the source match or to copy source columns unchanged.
 */
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 升级追加权限项（确定的应用、实体、权限项）：拥有源权限项的角色，追加目标权限项。
 * 每行：源应用id、源实体编码、源权限项id、目标应用id、目标实体编码、目标权限项id
 */
public class AppendPermBySureAppEntPermItemUtil {

    private static final Log logger = LogFactory.getLog(AppendPermBySureAppEntPermItemUtil.class);

    public static void upgrade(List<Object[]> list, Object param) {
        for (Object[] row : list) {
            if (row.length < 6) {
                logger.warn("AppendPermBySureAppEntPermItemUtil.upgrade, illegal row of {} values", row.length);
                continue;
            }
            appendRolePerm(row[0], row[1], row[2], row[3], row[4], row[5]);
        }
    }

    /**
     * 角色功能权限（t_perm_rolepermdetial）的追加：源条件为 null 的列不限，目标为 null 的列取源行的值；
     * 角色已有的权限不重复追加
     */
    static void appendRolePerm(Object srcAppId, Object srcEntNum, Object srcPermItemId,
                               Object appendAppId, Object appendEntNum, Object appendPermItemId) {
        String[] columns = {"fbizappid", "fentitytypeid", "fpermitemid"};
        Object[] src = {srcAppId, srcEntNum, srcPermItemId};
        Object[] append = {appendAppId, appendEntNum, appendPermItemId};
        List<Object> params = new ArrayList<>(12);
        StringBuilder select = new StringBuilder("select distinct a.froleid");
        // where 1 = 1 lets each source condition start with and, even when no source column is
        // given.
        StringBuilder where = new StringBuilder(" from t_perm_rolepermdetial a where 1 = 1");
        StringBuilder exists = new StringBuilder(" and not exists (select 1 from t_perm_rolepermdetial b where b.froleid = a.froleid");
        List<Object> whereParams = new ArrayList<>(3);
        List<Object> existsParams = new ArrayList<>(3);
        for (int i = 0; i < columns.length; i++) {
            // A null target column copies the matched row's own value, while a given one becomes a
            // parameter; the not-exists subquery compares against the same expression.
            String target = null == append[i] ? "a." + columns[i] : "?";
            select.append(", ").append(target);
            exists.append(" and b.").append(columns[i]).append(" = ").append(target);
            if (null != append[i]) {
                // Each value is passed as a string through String.valueOf.
                params.add(String.valueOf(append[i]));
                existsParams.add(String.valueOf(append[i]));
            }
            if (null != src[i]) {
                where.append(" and a.").append(columns[i]).append(" = ?");
                whereParams.add(String.valueOf(src[i]));
            }
        }
        // Parameter order follows the SQL text: select placeholders, then where, then not exists;
        // an app-only row from A to B gives [B, A, B].
        params.addAll(whereParams);
        params.addAll(existsParams);
        DB.execute(DBRoute.permission, "insert into t_perm_rolepermdetial (froleid, fbizappid, fentitytypeid, fpermitemid) "
                + select + where + exists + ")", params.toArray());
    }
}
