/*
 * Checks that PermEntUpFailRetryTask rebuilds the t_perm_ent row of each number listed in
 * t_perm_ent_upfail from that entity's design JSON. Numbers whose retry succeeds leave the failure
 * table, and those that still fail stay in it. Tables are emptied before each test through the
 * TestDb helpers, and the result is read back as ordered strings.
 */
package kd.bos.permission.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static kd.bos.permission.TestDb.clear;
import static kd.bos.permission.TestDb.rows;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class PermEntUpFailRetryTaskTest {

    @BeforeEach
    void clean() {
        clear("t_meta_entitydesign", "t_perm_ent", "t_perm_ent_upfail");
    }

    @Test
    void retriesFailedEntitiesAndKeepsThoseStillFailing() {
        // pur_order has parseable JSON with controlFunction true, broken has JSON that can't be
        // parsed, and kept has a design but is not listed as failed.
        DB.execute(DBRoute.meta, "insert into t_meta_entitydesign (fid, fnumber, fdata) values "
                + "('1', 'pur_order', '{\"bizappId\":\"APP1\",\"permissionControlType\":{\"controlFunction\":true}}'), "
                + "('2', 'broken', '{not json'), ('3', 'kept', '{\"bizappId\":\"APP2\"}')");
        // kept is already registered, so the retry must leave it as it is.
        DB.execute(DBRoute.basedata, "insert into t_perm_ent (fentnum, fbizappid) values ('kept', 'APP2')");
        // gone is listed as failed but has no design row.
        DB.execute(DBRoute.basedata, "insert into t_perm_ent_upfail (fentnum) values ('pur_order'), ('broken'), ('gone')");

        new PermEntUpFailRetryTask().execute(RequestContext.get(), Collections.emptyMap());

        // Each row is folded into one "number:flag" string, and a null flag reads as '0'. The test
        // expects pur_order to be added with flag 1 and kept to stay unchanged.
        assertEquals(List.of("kept:0", "pur_order:1"),
                rows("select fentnum || ':' || coalesce(fcontrolfunction, '0') from t_perm_ent order by 1"));
        // Unparseable JSON and a missing design both count as still failing, while pur_order is
        // expected to leave the list after its retry.
        assertEquals(List.of("broken", "gone"), rows("select fentnum from t_perm_ent_upfail order by 1"));
    }
}
