/*
 * Checks that PermEntCleanTask removes entity numbers without a main-entity design from both
 * t_perm_ent and t_perm_ent_upfail. The test wipes the design table on the meta route and both
 * permission tables on the basedata route. It then seeds designs whose master id decides main or
 * extension, runs the task under the current request context with no parameters, and compares the
 * fentnum sets left behind.
 */
package kd.bos.permission.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class PermEntCleanTaskTest {

    /**
     * Collects every fentnum of the given table into a set, so row order and duplicate rows don't
     * affect the comparisons. The table name is concatenated into the SQL, so only literal names
     * belong here.
     */
    private static Set<String> numbers(String table) {
        return DB.query(DBRoute.basedata, "select fentnum from " + table, rs -> {
            Set<String> result = new HashSet<>();
            while (rs.next()) {
                result.add(rs.getString(1));
            }
            return result;
        });
    }

    @Test
    void deletesEntityNumbersThatAreNoMainEntity() {
        // Emptied first, so rows from other runs can't change the expected sets.
        DB.execute(DBRoute.meta, "delete from t_meta_entitydesign");
        DB.execute(DBRoute.basedata, "delete from t_perm_ent");
        DB.execute(DBRoute.basedata, "delete from t_perm_ent_upfail");
        // a null, blank or literal 'null' master id marks a main entity; any other marks an extension
        DB.execute(DBRoute.meta, "insert into t_meta_entitydesign (fid, fnumber, fmasterid) values "
                + "('1','bos_user',null),('2','bos_org',' null '),('3','perm_role',''),('4','bos_user_ext','1')");
        // 'gone' has no design row at all, and 'bos_user_ext' has master id '1', so neither counts
        // as a main entity.
        DB.execute(DBRoute.basedata, "insert into t_perm_ent (fentnum) values "
                + "('bos_user'),('bos_org'),('perm_role'),('bos_user_ext'),('gone')");
        DB.execute(DBRoute.basedata, "insert into t_perm_ent_upfail (fentnum) values ('bos_org'),('gone')");

        new PermEntCleanTask().execute(RequestContext.get(), Collections.emptyMap());

        // bos_user_ext (extension) and gone (no design) are expected to disappear. The three with
        // a null, a padded ' null ' or an empty master id stay.
        assertEquals(Set.of("bos_user", "bos_org", "perm_role"), numbers("t_perm_ent"));
        // The failure table is cleaned by the same rule: 'gone' goes, but 'bos_org' is kept
        // because it is a main entity.
        assertEquals(Set.of("bos_org"), numbers("t_perm_ent_upfail"));
    }
}
