/*
 * Stand-in for the host platform: the organisation service. The org structure of each view
 * (t_org_view) is kept in the host table t_org_structure (view, org, parent); the root org heads
 * the tree.
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

    private static long viewId(String orgViewNumber) {
        Long id = DB.query(DBRoute.base, "SELECT fid FROM t_org_view WHERE fnumber = ?", new Object[]{orgViewNumber},
                rs -> rs.next() ? rs.getLong(1) : null);
        return id == null ? -1L : id;
    }

    public static List<Long> getAllSubordinateOrgs(String orgViewNumber, List<Long> orgIds, boolean includeSelf, boolean onlyEnable) {
        return getAllSubordinateOrgs(viewId(orgViewNumber), orgIds, includeSelf, onlyEnable);
    }

    /** Every org below the orgs in the view (and the orgs themselves with includeSelf). */
    public static List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean includeSelf, boolean onlyEnable) {
        Set<Long> result = new LinkedHashSet<>();
        List<Long> level = new ArrayList<>(orgIds);
        if (includeSelf) {
            result.addAll(orgIds);
        }
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (Long parent : level) {
                next.addAll(DB.query(DBRoute.base, "SELECT s.forgid FROM t_org_structure s INNER JOIN t_org_org o ON o.fid = s.forgid"
                        + " WHERE s.fviewid = ? AND s.fparentid = ?" + (onlyEnable ? " AND o.fenable = '1'" : ""),
                        new Object[]{viewId, parent}, rs -> {
                            List<Long> ids = new ArrayList<>();
                            while (rs.next()) {
                                ids.add(rs.getLong(1));
                            }
                            return ids;
                        }));
            }
            next.removeAll(result);
            result.addAll(next);
            level = next;
        }
        return new ArrayList<>(result);
    }

    /** The superiors of the org in the view, nearest first. */
    public static List<Long> getSuperiorOrgs(String orgViewNumber, long orgId) {
        long viewId = viewId(orgViewNumber);
        List<Long> superiors = new ArrayList<>();
        Long current = orgId;
        while (current != null) {
            current = DB.query(DBRoute.base, "SELECT fparentid FROM t_org_structure WHERE fviewid = ? AND forgid = ?",
                    new Object[]{viewId, current}, rs -> rs.next() && rs.getLong(1) != 0 ? rs.getLong(1) : null);
            if (current == null || superiors.contains(current)) {
                break;
            }
            superiors.add(current);
        }
        return superiors.isEmpty() ? Collections.emptyList() : superiors;
    }
}
