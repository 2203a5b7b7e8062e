/*
 * Stand-in for the host platform: the organisation service. The org structure of each view is
 * kept in the host table t_org_structure (view, org, parent); the root org heads the tree.
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class OrgUnitServiceHelper {

    public static Long getRootOrgId() {
        return DB.query(DBRoute.basedata, "SELECT MIN(forgid) FROM t_org_structure WHERE fparentid = 0", new Object[0],
                rs -> rs.next() && rs.getObject(1) != null ? rs.getLong(1) : null);
    }

    /** For each org, all orgs below it in the view (and itself when includeSelf). */
    public static Map<Long, List<Long>> getAllSubordinateOrgMap(Long viewId, List<Long> orgIds, boolean includeSelf) {
        Map<Long, List<Long>> children = DB.query(DBRoute.basedata,
                "SELECT forgid, fparentid FROM t_org_structure WHERE fviewid = ?", new Object[]{viewId}, rs -> {
                    Map<Long, List<Long>> map = new HashMap<>();
                    while (rs.next()) {
                        map.computeIfAbsent(rs.getLong(2), k -> new ArrayList<>()).add(rs.getLong(1));
                    }
                    return map;
                });
        Map<Long, List<Long>> result = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            List<Long> subs = new ArrayList<>();
            if (includeSelf) {
                subs.add(orgId);
            }
            List<Long> queue = new ArrayList<>(children.getOrDefault(orgId, List.of()));
            while (!queue.isEmpty()) {
                Long sub = queue.remove(0);
                if (!subs.contains(sub)) {
                    subs.add(sub);
                    queue.addAll(children.getOrDefault(sub, List.of()));
                }
            }
            result.put(orgId, subs);
        }
        return result;
    }
}
