/*
 * Tests that beforeEndTransaction, given form and entity metadata, rebuilds one entity's
 * permission rows. The setup seeds design E5 as inv_bill, an outdated item OLD under app OLDAPP,
 * another entity's row and a failure marker. Three cases are covered: a form id equal to the
 * entity id rebuilds everything, another form id leaves all rows alone, and a missing idx_perm_ent
 * index stops only the t_perm_ent write and keeps the failure marker.
 */
package kd.bos.permission.domainsplit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static kd.bos.permission.TestDb.clear;
import static kd.bos.permission.TestDb.rows;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.PermissionControlType;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

class PermMetadataWriterFacadeImplTest {

    @BeforeEach
    void clean() {
        // Every table the writer touches is emptied first, so each test starts from the same seed
        // rows.
        clear("t_meta_entitydesign", "t_perm_functionperm", "t_perm_bizobjapp", "t_perm_functionpermquery", "t_perm_ent",
                "t_perm_ent_upfail");
        DB.execute(DBRoute.meta, "insert into t_meta_entitydesign (fid, fnumber) values ('E5', 'inv_bill')");
        DB.execute(DBRoute.basedata, "insert into t_perm_functionperm (fid, fentitytypeid, fpermitemid) values "
                + "('1', 'inv_bill', 'OLD'), ('2', 'other', 'VIEW')");
        DB.execute(DBRoute.basedata, "insert into t_perm_bizobjapp (fid, fbizobjid, fbizappid) values ('1', 'inv_bill', 'OLDAPP')");
        // A failure marker for inv_bill exists up front; a successful save is expected to remove
        // it.
        DB.execute(DBRoute.basedata, "insert into t_perm_ent_upfail (fentnum) values ('inv_bill')");
    }

    /**
     * The form id passed in decides the case: it matches the entity id E5 or it does not. The
     * entity has root key inv_bill, app APP3, items VIEW and EDIT, and function control switched
     * on.
     */
    private static Map<String, Object> params(String formId) {
        FormMetadata formMeta = new FormMetadata();
        formMeta.setId(formId);
        Entity root = new Entity();
        root.setKey("inv_bill");
        PermissionControlType ctrlType = new PermissionControlType();
        ctrlType.setControlFunction(true);
        EntityMetadata entityMeta = new EntityMetadata();
        entityMeta.setId("E5");
        entityMeta.setRootEntity(root);
        entityMeta.setBizappId("APP3");
        entityMeta.setPermItems(List.of("VIEW", "EDIT"));
        entityMeta.setPermissionControlType(ctrlType);
        Map<String, Object> params = new HashMap<>();
        params.put("formMeta", formMeta);
        params.put("entityMeta", entityMeta);
        return params;
    }

    @Test
    void savingAnEntityRebuildsItsPermissionRows() {
        new PermMetadataWriterFacadeImpl().beforeEndTransaction(params("E5"));

        // Only inv_bill's rows are replaced: OLD becomes EDIT and VIEW, while other:VIEW stays
        // untouched.
        assertEquals(List.of("inv_bill:EDIT", "inv_bill:VIEW", "other:VIEW"),
                rows("select fentitytypeid || ':' || fpermitemid from t_perm_functionperm order by 1"));
        assertEquals(List.of("inv_bill:APP3"), rows("select fbizobjid || ':' || fbizappid from t_perm_bizobjapp"));
        // Only APP3 combinations are enabled. The old OLDAPP:inv_bill:OLD combination is not among
        // the enabled rows.
        assertEquals(List.of("APP3:inv_bill:EDIT", "APP3:inv_bill:VIEW"),
                rows("select fappid || ':' || fentitytypeid || ':' || fpermitemid from t_perm_functionpermquery where fenable = '1' order by 1"));
        // The trailing 1 comes from setControlFunction(true) on the entity's control type.
        assertEquals(List.of("inv_bill:APP3:1"), rows("select fentnum || ':' || fbizappid || ':' || fcontrolfunction from t_perm_ent"));
        assertEquals(List.of(), rows("select fentnum from t_perm_ent_upfail"));
    }

    @Test
    void aFormOtherThanTheEntityChangesNothing() {
        // The form id F9 differs from the entity id E5, so nothing is written.
        new PermMetadataWriterFacadeImpl().beforeEndTransaction(params("F9"));

        assertEquals(List.of("inv_bill:OLD", "other:VIEW"),
                rows("select fentitytypeid || ':' || fpermitemid from t_perm_functionperm order by 1"));
        assertEquals(List.of(), rows("select fentnum from t_perm_ent"));
    }

    @Test
    void withoutThePermEntIndexTheEntityScopeIsNotWritten() {
        // The finally block recreates the index, so later tests still find it whether or not the
        // call throws.
        DB.execute(DBRoute.basedata, "drop index idx_perm_ent");
        try {
            new PermMetadataWriterFacadeImpl().beforeEndTransaction(params("E5"));
        } finally {
            DB.execute(DBRoute.basedata, "create index idx_perm_ent on t_perm_ent (fentnum)");
        }

        // The app mapping is still written, but t_perm_ent stays empty and the inv_bill failure
        // marker remains.
        assertEquals(List.of("inv_bill:APP3"), rows("select fbizobjid || ':' || fbizappid from t_perm_bizobjapp"));
        assertEquals(List.of(), rows("select fentnum from t_perm_ent"));
        assertEquals(List.of("inv_bill"), rows("select fentnum from t_perm_ent_upfail"));
    }
}
