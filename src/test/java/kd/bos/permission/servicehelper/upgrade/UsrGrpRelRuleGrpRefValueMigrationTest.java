/*
 * Checks the migration that splits each rule's comma-separated group reference value into detail
 * rows. It leaves out rules without a base-data type and rules that already have details.
 */
package kd.bos.permission.servicehelper.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.bos.permission.TestDb.clear;
import static kd.bos.permission.TestDb.rows;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class UsrGrpRelRuleGrpRefValueMigrationTest {

    @BeforeEach
    void clean() {
        clear("t_perm_usrgrprel_ruleent", "t_perm_usrgrprel_ruleentd");
    }

    private static List<String> details() {
        // One "rule id:field key:base-data type:value:seq" string per detail row, sorted.
        return rows("select fid || ':' || fgrpreffieldkey || ':' || fgrprefbdtype || ':' || fgrprefvalue || ':' || fseq"
                + " from t_perm_usrgrprel_ruleentd order by 1");
    }

    @Test
    void splitsTheGroupReferenceValuesOfUnmigratedRules() {
        // Rule 1 holds empty parts between and after its values. Rule 2 has no base-data type,
        // rule 3 already has a detail row, and rule 4 holds only a comma.
        DB.execute(DBRoute.basedata, "insert into t_perm_usrgrprel_ruleent (fid, fgrpreffieldkey, fgrprefbdtype, fgrprefvalue) "
                + "values (1, 'dept', 'bos_org', 'A,,B,'), (2, 'dept', null, 'C'), (3, 'dept', 'bos_org', 'D'), (4, 'dept', 'bos_org', ',')");
        DB.execute(DBRoute.basedata, "insert into t_perm_usrgrprel_ruleentd (fentryid, fid, fgrpreffieldkey, fgrprefbdtype, "
                + "fgrprefvalue, fseq) values (9, 3, 'dept', 'bos_org', 'D', 0)");

        assertTrue(new UsrGrpRelRuleGrpRefValueMigration().upgrade().isOk());

        // 'A,,B,' yields A and B, both with seq 0, and the empty parts are dropped. Rule 3 keeps
        // its one row, and rules 2 and 4 yield none.
        assertEquals(List.of("1:dept:bos_org:A:0", "1:dept:bos_org:B:0", "3:dept:bos_org:D:0"), details());
        // Three distinct entry ids mean the two new rows each got their own id, apart from the
        // existing 9.
        assertEquals(3, (int) DB.query(DBRoute.basedata, "select count(distinct fentryid) from t_perm_usrgrprel_ruleentd",
                rs -> rs.next() ? rs.getInt(1) : 0));
    }
}
