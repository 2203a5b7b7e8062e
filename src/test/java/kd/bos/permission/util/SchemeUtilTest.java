/*
 * Checks SchemeUtil end to end against scheme rows loaded from a SQL script into a fresh account
 * per test. The tests cover listing and loading encryption schemes, adding system schemes once,
 * signing strings and grouped maps, the public key, scheme key and work key chain, and rotation
 * dates. Signatures are checked by recomputing SHA-256 of the data with "&key=" and the work key
 * appended, where the work key comes from EncryptSchemeService. Signing can save a new scheme key,
 * so the tests re-read the scheme after signing.
 */
package kd.bos.permission.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.permission.cache.model.EncryptionScheme;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.service.scheme.EncryptSchemeService;
import kd.bos.service.ServiceFactory;
import kd.bos.session.SHAUtils;

class SchemeUtilTest {

    /**
     * Static, because JUnit makes a new instance per test, and the count must keep rising to give
     * every test its own account id.
     */
    private static final AtomicInteger ACCOUNTS = new AtomicInteger();

    @BeforeEach
    void schemes() {
        // a fresh data center per test, so that no cached scheme or key of another test is seen
        RequestContext.get().setAccountId("util" + ACCOUNTS.incrementAndGet());
        // H2's RUNSCRIPT loads the fixture schemes from the classpath into the base route for the
        // new account.
        DB.execute(DBRoute.base, "RUNSCRIPT FROM 'classpath:scheme/schemes.sql'");
    }

    /**
     * Reads the scheme key through SchemeUtil again, so the key saved by an earlier signature is
     * used rather than the one held in the given object.
     */
    private static String workKey(EncryptionScheme scheme) {
        EncryptSchemeService service = (EncryptSchemeService) ServiceFactory.getService("EncryptSchemeService");
        return service.getWorkKey(scheme.getPkId(), scheme.getVersion(), SchemeUtil.getEncryptionScheme(scheme.getPkId()).getSchemeKey());
    }

    @Test
    void listsEnabledSchemesByUsageAndTheHostAlgorithms() {
        // Only enabled schemes appear, split by usage: PHONE in the general list and FILES in the
        // file list.
        assertEquals(List.of("PHONE"), SchemeUtil.getSchemes().stream().map(o -> o.getString("number")).collect(Collectors.toList()));
        assertEquals(List.of("FILES"), SchemeUtil.getFileEncryptionSchemes().stream().map(o -> o.getString("number")).collect(Collectors.toList()));
        // Maps each algorithm name to its supported key lengths, so AES/CBC/PKCS5Padding must
        // offer 256.
        assertTrue(SchemeUtil.getSupportAlgorithms().get("AES/CBC/PKCS5Padding").contains(256));
        assertFalse(SchemeUtil.getSupportFileAlgorithms().isEmpty());
        assertTrue(SchemeUtil.checkSchemeEnable(1001));
        assertFalse(SchemeUtil.checkSchemeEnable(1003));
        // An unknown id gives false rather than an error.
        assertFalse(SchemeUtil.checkSchemeEnable(9999));
    }

    @Test
    void addsASystemSchemeOnceByNumber() {
        long id = SchemeUtil.addNewScheme("SYS-SIGN", "System signing", "AES/CBC/PKCS5Padding", "256");
        // Adding the same number again returns the first id and keeps the first name and length,
        // so "Other" and 128 are ignored.
        assertEquals(id, SchemeUtil.addNewScheme("SYS-SIGN", "Other", "AES/CTR/NoPadding", "128"));
        EncryptionScheme scheme = SchemeUtil.getEncryptionScheme(id);
        assertEquals("System signing", scheme.getName());
        assertEquals(256, scheme.getLength());
        assertTrue(SchemeUtil.checkSchemeEnable(id));
        // The added scheme is stored with fissystem '1'.
        assertEquals("1", DB.query(DBRoute.base, "select fissystem from t_perm_encryptionscheme where fid = ?", new Object[]{id},
                rs -> rs.next() ? rs.getString(1) : null));
    }

    @Test
    void loadsASchemeByIdAndNumberWithItsHistory() {
        EncryptionScheme byId = SchemeUtil.getEncryptionScheme(1001L);
        assertEquals("PHONE", byId.getNumber());
        assertEquals("1.0", byId.getVersion());
        // Older versions are kept by version number: 0.9 holds "retired-key", and
        // getSchemeKey("0.9") finds it there.
        assertEquals("retired-key", byId.getHistoryVersions().get("0.9").getSchemeKey());
        assertEquals("retired-key", byId.getSchemeKey("0.9"));
        EncryptionScheme byNumber = SchemeUtil.getEncryptionScheme("PHONE");
        assertEquals(1001L, byNumber.getPkId());
        assertEquals("1.0", byNumber.getVersion());
        assertEquals(1, byNumber.getHistoryVersions().size());
        // An unknown id or number gives null, not an exception.
        assertNull(SchemeUtil.getEncryptionScheme(9999L));
        assertNull(SchemeUtil.getEncryptionScheme("NOPE"));
    }

    @Test
    void signsWithASchemeByIdAndByNumber() {
        // The result is JSON with success, data and, on refusal, description.
        JSONObject byId = SchemeUtil.generateSignature("a=1", 1001L);
        assertTrue(byId.getBooleanValue("success"), byId.toJSONString());
        // the first signature made the scheme key and saved it
        EncryptionScheme scheme = SchemeUtil.getEncryptionScheme(1001L);
        assertFalse(scheme.getSchemeKey().isEmpty());
        String workKey = workKey(scheme);
        assertEquals(SHAUtils.getSHA256StrJava("a=1&key=" + workKey), byId.getString("data"));
        // Signing by number must give the same signature as signing by id.
        assertEquals(byId.getString("data"), SchemeUtil.generateSignature("a=1", "PHONE").getString("data"));

        // HashMap is used because Map.of rejects the null value tested for g2.
        Map<String, String> data = new HashMap<>();
        data.put("g1", "v1");
        data.put("g2", null);
        JSONObject batch = SchemeUtil.generateSignature(data, "PHONE");
        // Each group is signed as "group=g1&value=v1&key=<work key>", and a null value gives ""
        // instead of a signature.
        assertEquals(SHAUtils.getSHA256StrJava("group=g1&value=v1&key=" + workKey), batch.getJSONObject("data").getString("g1"));
        assertEquals("", batch.getJSONObject("data").getString("g2"));
    }

    @Test
    void signingRefusesMissingDataAndSchemes() {
        // Null data and an empty map are refused through the description, without an exception.
        assertEquals("请提供正确的数据", SchemeUtil.generateSignature((String) null, 1001L).getString("description"));
        assertEquals("请提供正确的数据", SchemeUtil.generateSignature(new HashMap<>(), "PHONE").getString("description"));
        JSONObject missing = SchemeUtil.generateSignature("a=1", "NOPE");
        // An unknown scheme number gives success false rather than throwing.
        assertFalse(missing.getBooleanValue("success"));
        assertEquals("未找到对应的加密方案", missing.getString("description"));
    }

    @Test
    void signsForATenantWithTheLicenceSignatureKeyOnceItIsMade() {
        RequestContext ctx = RequestContext.get();
        // Before any LICENCE-SIGNATURE key exists, tenant signing throws a KDException instead of
        // returning a failed result.
        KDException refused = assertThrows(KDException.class, () -> SchemeUtil.generateSignature("a=1", ctx.getTenantId(), ctx.getAccountId()));
        assertEquals("获取FSchemeKey失败。", refused.getMessage());

        // signing by number makes the LICENCE-SIGNATURE key through the management center
        JSONObject byNumber = SchemeUtil.generateSignature("a=1", "LICENCE-SIGNATURE");
        assertTrue(byNumber.getBooleanValue("success"), byNumber.toJSONString());
        // Once signing by number has made the key, tenant signing must match it, for plain strings
        // and for grouped maps.
        JSONObject forTenant = SchemeUtil.generateSignature("a=1", ctx.getTenantId(), ctx.getAccountId());
        assertEquals(byNumber.getString("data"), forTenant.getString("data"));
        Map<String, String> data = Map.of("g", "v");
        assertEquals(SchemeUtil.generateSignature(data, "LICENCE-SIGNATURE").getJSONObject("data"),
                SchemeUtil.generateSignature(data, ctx.getTenantId(), ctx.getAccountId()).getJSONObject("data"));
    }

    @Test
    void keepsThePublicKeyAndResolvesTheSchemeKeyToItsWorkKey() {
        String publicKey = SchemeUtil.getPublicKey();
        assertFalse(publicKey.isEmpty());
        // The public key returned must equal the one stored in the database.
        assertEquals(publicKey, SchemeUtil.getPublicKeyFromDb());

        EncryptionScheme scheme = SchemeUtil.getEncryptionScheme(1001L);
        JSONObject schemeKey = SchemeUtil.getSchemeKey(scheme, publicKey);
        assertTrue(schemeKey.getBooleanValue("success"), schemeKey.toJSONString());
        EncryptSchemeService service = (EncryptSchemeService) ServiceFactory.getService("EncryptSchemeService");
        // The scheme key data must resolve to a work key id through the service.
        assertFalse(service.getWorkKeyId(schemeKey.getString("data")).isEmpty());
        String workKey = SchemeUtil.getWorkKey(1001L, publicKey, schemeKey.getString("data"), "1.0");
        assertFalse(workKey.isEmpty());

        // Placed last, because it clears the stored public key that the steps above read.
        SchemeUtil.resetPublicKeyIntoDb();
        assertEquals("", SchemeUtil.getPublicKeyFromDb());
    }

    @Test
    void keyChainRefusesWithoutAPublicOrSchemeKey() {
        EncryptionScheme scheme = SchemeUtil.getEncryptionScheme(1001L);
        // An empty public key fails with a description.
        JSONObject schemeKey = SchemeUtil.getSchemeKey(scheme, "");
        assertFalse(schemeKey.getBooleanValue("success"));
        assertEquals("获取工作密钥id失败，请检查日志", schemeKey.getString("description"));
        // An unknown scheme key or an empty public key makes getWorkKey return "" instead of
        // throwing.
        assertEquals("", SchemeUtil.getWorkKey(1001L, SchemeUtil.getPublicKey(), "not-a-scheme-key", "1.0"));
        assertEquals("", SchemeUtil.getWorkKey(1001L, "", "whatever", "1.0"));
        RequestContext.get().setAccountId("");
        // With a blank account id, loading a scheme throws.
        assertThrows(RuntimeException.class, () -> SchemeUtil.getEncryptionScheme(1001L));
    }

    @Test
    void nextRotationDateIsOneCycleLessOneDay() {
        // One cycle is added and then one day taken off. 2026-01-31 plus one month clamps to
        // 2026-02-28, so 2026-02-27. 2026-01-01 plus two weeks is 01-15, so 01-14. 2024-02-29 plus
        // four years is 2028-02-29, so 2028-02-28. These fit "1" as months, "2" as weeks and "3"
        // as years.
        assertEquals(LocalDate.of(2026, 2, 27), DateUtil.toLocalDate(SchemeUtil.calculateNextRotateDate(DateUtil.toDate(LocalDate.of(2026, 1, 31)), 1, "1")));
        assertEquals(LocalDate.of(2026, 1, 14), DateUtil.toLocalDate(SchemeUtil.calculateNextRotateDate(DateUtil.toDate(LocalDate.of(2026, 1, 1)), 2, "2")));
        assertEquals(LocalDate.of(2028, 2, 28), DateUtil.toLocalDate(SchemeUtil.calculateNextRotateDate(DateUtil.toDate(LocalDate.of(2024, 2, 29)), 4, "3")));
        // A null cycle type throws NullPointerException.
        assertThrows(NullPointerException.class, () -> SchemeUtil.calculateNextRotateDate(DateUtil.toDate(LocalDate.of(2026, 1, 1)), 1, null));
    }
}
