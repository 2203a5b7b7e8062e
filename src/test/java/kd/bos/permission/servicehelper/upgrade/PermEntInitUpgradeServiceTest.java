package kd.bos.permission.servicehelper.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class PermEntInitUpgradeServiceTest {

    @BeforeEach
    void clean() {
        DB.execute(DBRoute.meta, "delete from t_meta_entitydesign");
        DB.execute(DBRoute.basedata, "delete from t_perm_ent");
        DB.execute(DBRoute.basedata, "delete from t_perm_ent_upfail");
    }

    private static List<String> rows(String sql) {
        return DB.query(DBRoute.basedata, sql, rs -> {
            List<String> result = new ArrayList<>();
            while (rs.next()) {
                result.add(rs.getString(1));
            }
            return result;
        });
    }

    @Test
    void rebuildsPermEntFromTheMainEntityDesigns() {
        DB.execute(DBRoute.basedata, "insert into t_perm_ent (fentnum) values ('stale')");
        DB.execute(DBRoute.meta, "insert into t_meta_entitydesign (fid, fnumber, fmasterid, fdata) values "
                + "('1', 'pur_order', null, '{\"bizappId\":\"APP1\",\"permissionControlType\":{\"controlFunction\":true,"
                + "\"dataDimensionField\":\"org\",\"dataAssistDimensionField\":\"dept\"}}'), "
                + "('2', 'sal_order', 'null', '{\"bizappId\":\"APP2\"}'), "
                + "('3', 'pur_order_ext', '1', '{\"bizappId\":\"APP1\"}'), ('4', 'no_design', '', null)");

        assertTrue(new PermEntInitUpgradeService().upgrade().isOk());

        assertEquals(List.of("pur_order:APP1:1:org:dept", "sal_order:APP2:0:null:null"), rows("select fentnum || ':' || "
                + "fbizappid || ':' || fcontrolfunction || ':' || coalesce(fdatadimfield, 'null') || ':' || "
                + "coalesce(fassistdimfield, 'null') from t_perm_ent order by 1"));
        assertEquals(List.of("no_design"), rows("select fentnum from t_perm_ent_upfail"));
    }
}
