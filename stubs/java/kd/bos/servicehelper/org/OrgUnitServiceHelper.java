/*
 * Stand-in for the host platform: the org structure service over the host's org tables: views
 * (t_org_view) and the parent of each org in a view (t_org_structure).
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class OrgUnitServiceHelper {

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
