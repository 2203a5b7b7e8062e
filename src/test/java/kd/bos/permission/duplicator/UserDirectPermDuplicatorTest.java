/*
 * Tests that copy(source, target) merges user 7's direct permissions into another user, using the
 * data loaded by PermData.load. Existing headers and rows of the target are reused and widened
 * instead of duplicated, and copying a user onto itself changes nothing.
 */
package kd.bos.permission.duplicator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.service.PermData;

class UserDirectPermDuplicatorTest {

    @BeforeEach
    void data() {
        PermData.load();
    }

    @Test
    void theTargetGetsMissingHeadersAndRowsAndWiderScopes() {
        // user 9 already holds org 100 without subordinates and the view row on it
        DB.execute(DBRoute.basedata, "insert into t_perm_userperm (fid, fuserid, forgid, fisincludesuborg, fdimtype)"
                + " values ('H9', 9, 100, '0', 'DIM_ORG')");
        DB.execute(DBRoute.basedata, "insert into t_perm_userpermdetail (fid, fentryid, fseq, fuserid, fbizappid, fentitytypeid,"
                + " fpermitemid, fdimtype, fdimid, fisincludesub) values ('H9', 'D9', 0, 9, 'APP1', 'bd_material',"
                + " '4715a0df000000ac', 'bos_org', 100, '0')");
        // Expected result for user 9: two headers, the existing org 100 header widened to include
        // subordinate orgs plus one new header. There are three detail rows: the existing row
        // kept, and the copied rows added.
        UserDirectPermDuplicator.copy(7L, 9L);
        assertEquals(2, PermData.count("select count(*) from t_perm_userperm where fuserid = 9"));
        assertEquals(1, PermData.count("select count(*) from t_perm_userperm where fuserid = 9 and forgid = 100 and fisincludesuborg = '1'"));
        assertEquals(3, PermData.count("select count(*) from t_perm_userpermdetail where fuserid = 9"));
        // The copied view row on org 100 is attached to the existing header H9 and carries the
        // include-sub flag.
        assertEquals(1, PermData.count("select count(*) from t_perm_userpermdetail where fuserid = 9 and fid = 'H9'"
                + " and fpermitemid = '47150e89000000ac' and fisincludesub = '1'"));
    }

    @Test
    void copyingAUserOntoItselfWritesNothing() {
        // Source and target are the same, so user 7 keeps exactly the two detail rows loaded by
        // PermData.
        UserDirectPermDuplicator.copy(7L, 7L);
        assertEquals(2, PermData.count("select count(*) from t_perm_userpermdetail where fuserid = 7"));
    }
}
