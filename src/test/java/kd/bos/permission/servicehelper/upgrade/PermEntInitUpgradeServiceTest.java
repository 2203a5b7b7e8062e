/*
 * Checks that the perm-entity upgrade rebuilds t_perm_ent from main entity designs. It replaces
 * the earlier rows, takes app, control flag and dimension fields from each design's JSON, and
 * lists designs without data in t_perm_ent_upfail.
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

class PermEntInitUpgradeServiceTest {

    @BeforeEach
    void clean() {
        clear("t_meta_entitydesign", "t_perm_ent", "t_perm_ent_upfail");
    }

    @Test
    void rebuildsPermEntFromTheMainEntityDesigns() {
        // This earlier row must not survive the rebuild.
        DB.execute(DBRoute.basedata, "insert into t_perm_ent (fentnum) values ('stale')");
        // A master id of null or the string 'null' marks a main entity. Row 3 has master id '1'
        // and is left out. Row 4 has no design data.
        DB.execute(DBRoute.meta, "insert into t_meta_entitydesign (fid, fnumber, fmasterid, fdata) values "
                + "('1', 'pur_order', null, '{\"bizappId\":\"APP1\",\"permissionControlType\":{\"controlFunction\":true,"
                + "\"dataDimensionField\":\"org\",\"dataAssistDimensionField\":\"dept\"}}'), "
                + "('2', 'sal_order', 'null', '{\"bizappId\":\"APP2\"}'), "
                + "('3', 'pur_order_ext', '1', '{\"bizappId\":\"APP1\"}'), ('4', 'no_design', '', null)");

        assertTrue(new PermEntInitUpgradeService().upgrade().isOk());

        // sal_order's JSON has no permissionControlType, so it gets control flag 0 and null
        // dimension fields. pur_order_ext is absent and the stale row is gone.
        assertEquals(List.of("pur_order:APP1:1:org:dept", "sal_order:APP2:0:null:null"), rows("select fentnum || ':' || "
                + "fbizappid || ':' || fcontrolfunction || ':' || coalesce(fdatadimfield, 'null') || ':' || "
                + "coalesce(fassistdimfield, 'null') from t_perm_ent order by 1"));
        // The design without data is the only failure recorded.
        assertEquals(List.of("no_design"), rows("select fentnum from t_perm_ent_upfail"));
    }
}
