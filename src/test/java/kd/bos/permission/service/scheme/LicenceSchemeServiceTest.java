/*
 * Tests resetting the licence-signature scheme (fixture id 1004) through LicenceSchemeService.
 * Signing by scheme number and signing by tenant and account give the same signature for the same
 * data. After a reset the row has a new id and a single-space key, and signing by tenant and
 * account throws until signing by number has made a new key; after that both routes agree again,
 * on a different signature. Resetting for another tenant changes the shared row but leaves the
 * caller's cached scheme alone.
 */
package kd.bos.permission.service.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.util.SchemeUtil;

class LicenceSchemeServiceTest {

    private static final AtomicInteger ACCOUNTS = new AtomicInteger();

    @BeforeEach
    void schemes() {
        RequestContext.get().setAccountId("licence" + ACCOUNTS.incrementAndGet());
        DB.execute(DBRoute.base, "RUNSCRIPT FROM 'classpath:scheme/schemes.sql'");
    }

    /**
     * Returns the id and key of the licence scheme row, or null when there is none.
     */
    private static Object[] licenceRow() {
        return DB.query(DBRoute.base, "select fid, fschemekey from t_perm_encryptionscheme where fnumber = 'LICENCE-SIGNATURE'",
                rs -> rs.next() ? new Object[]{rs.getLong(1), rs.getString(2)} : null);
    }

    @Test
    void resetGivesANewIdAndABlankKeyAndSigningWaitsForANewKey() {
        RequestContext ctx = RequestContext.get();
        String before = SchemeUtil.generateSignature("a=1", "LICENCE-SIGNATURE").getString("data");
        // Before the reset both signing routes must produce the identical signature for "a=1".
        assertEquals(before, SchemeUtil.generateSignature("a=1", ctx.getTenantId(), ctx.getAccountId()).getString("data"));

        PermResult result = new LicenceSchemeService(ctx.getTenantId(), ctx.getAccountId()).reset();
        assertTrue(result.isOk(), result.getMsg());
        Object[] row = licenceRow();
        assertNotEquals(1004L, row[0]);
        // The reset stores a single space as the key, not an empty string, while the public key
        // read from the database comes back empty.
        assertEquals(" ", row[1]);
        assertEquals("", SchemeUtil.getPublicKeyFromDb());
        // Signing by tenant and account does not create a missing key; it throws with the
        // key-fetch message.
        KDException refused = assertThrows(KDException.class, () -> SchemeUtil.generateSignature("a=1", ctx.getTenantId(), ctx.getAccountId()));
        assertEquals("获取FSchemeKey失败。", refused.getMessage());

        // signing by number makes a new key for the new id: the tenant signs again, differently
        String after = SchemeUtil.generateSignature("a=1", "LICENCE-SIGNATURE").getString("data");
        assertNotEquals(before, after);
        assertEquals(after, SchemeUtil.generateSignature("a=1", ctx.getTenantId(), ctx.getAccountId()).getString("data"));
    }

    @Test
    void resetOfAnotherTenantRunsInThatTenantsContext() {
        // Loads scheme 1004 into the caller's cache before the other tenant's reset, so the last
        // assertion can show that cache survived.
        assertEquals(1004L, SchemeUtil.getEncryptionScheme("LICENCE-SIGNATURE").getPkId());
        PermResult result = new LicenceSchemeService("other-tenant", "other-account").reset();
        assertTrue(result.isOk(), result.getMsg());
        assertEquals(" ", licenceRow()[1]);
        // the caches cleared are the other data center's: the caller's still holds the scheme
        assertEquals(1004L, SchemeUtil.getEncryptionScheme("LICENCE-SIGNATURE").getPkId());
    }
}
