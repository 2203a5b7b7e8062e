/*
 * Exercises the scheme encryption service against a database seeded from scheme/schemes.sql,
 * covering single values, key rotation and batch processing of privacy data grouped by scheme id.
 * Before each test the request context is switched to a fresh account id from a shared counter,
 * the fixture is reloaded and the history table emptied, and only then is the service looked up,
 * so no key or version set by an earlier test is seen. The rotate helper archives a scheme's
 * current key, blanks it and lets signing create a new one. The tests then check that each
 * ciphertext carries a "version#" prefix that selects the key used to read it back.
 */
package kd.bos.permission.service.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.permission.model.perm.SchemeDataProcessingResult;
import kd.bos.permission.util.SchemeUtil;
import kd.bos.service.ServiceFactory;

class EncryptSchemeServiceTest {

    /**
     * Static so that every test instance draws from one sequence; each increment yields an account
     * id that no earlier test has used.
     */
    private static final AtomicInteger ACCOUNTS = new AtomicInteger();

    private EncryptSchemeService service;

    @BeforeEach
    void schemes() {
        // A new account id per test means that any work key cached under an earlier id is not
        // reused, so every test starts by loading keys itself.
        RequestContext.get().setAccountId("service" + ACCOUNTS.incrementAndGet());
        // Reloads the scheme fixture before every test, undoing version changes, generated keys
        // and history rows left by earlier tests.
        DB.execute(DBRoute.base, "RUNSCRIPT FROM 'classpath:scheme/schemes.sql'");
        // the 0.9 history key of the fixture is not a real key: leave scheme 1001 without history
        DB.execute(DBRoute.base, "delete from t_perm_scheme_versions");
        // Looked up after the data is reset, so the service is used only against the fresh
        // fixture.
        service = (EncryptSchemeService) ServiceFactory.getService("EncryptSchemeService");
    }

    /** Key rotation: the current key becomes a history version and the new version gets its own key. */
    private static void rotate(long schemeId, String number, String newVersion) {
        // Copies the id, version and key of the scheme into the history table, stamped with the
        // current time. It must run before the update below, or the archived key would be the new
        // blank one.
        DB.execute(DBRoute.base, "insert into t_perm_scheme_versions (fid, fversion, fschemekey, ftime)"
                + " select fid, fversion, fschemekey, now() from t_perm_encryptionscheme where fid = ?", new Object[]{schemeId});
        // Blanking the key is what makes the signing call below create a fresh key for the new
        // version.
        DB.execute(DBRoute.base, "update t_perm_encryptionscheme set fversion = ?, fschemekey = '' where fid = ?", new Object[]{newVersion, schemeId});
        // Refreshes the cached scheme so that later calls see the new version rather than the one
        // cached before the update.
        SchemeUtil.updateSchemeCache(String.valueOf(schemeId), number);
        // signing makes the key of a scheme that has none
        assertTrue(SchemeUtil.generateSignature("rotate", schemeId).getBooleanValue("success"));
    }

    /**
     * Builds a privacy datum. Encryption input has a value and a null encryptValue; decryption
     * input has a null value and the ciphertext in encryptValue, and the batch writes the result
     * back into the other field.
     */
    private static PrivacyDataModel datum(Object bizId, Object value, String encryptValue, int fieldType) {
        PrivacyDataModel datum = new PrivacyDataModel();
        datum.setBizId(bizId);
        datum.setValue(value);
        datum.setEncryptValue(encryptValue);
        datum.setFieldType(fieldType);
        return datum;
    }

    @Test
    void encryptsAValueWithItsVersionAndDecryptsItBack() {
        // a newly added scheme is at version 1.0
        long id = SchemeUtil.addNewScheme("NEW", "New scheme", "AES/CBC/PKCS5Padding", "256");
        JSONObject encrypted = service.encrypt(id, "13800138000");
        assertTrue(encrypted.getBooleanValue("success"), encrypted.toJSONString());
        String cipher = encrypted.getString("data");
        // The ciphertext has the form "version#text". For version 1.0 the prefix "1.0#" is four
        // characters, which is why substring(4) below yields the bare text.
        assertTrue(cipher.startsWith("1.0#"), cipher);
        // the 1.0 scheme got its key on first use, and keeps it
        assertFalse(DB.query(DBRoute.base, "select fschemekey from t_perm_encryptionscheme where fid = ?", new Object[]{id},
                rs -> rs.next() ? rs.getString(1) : "").isEmpty());
        assertEquals("13800138000", service.decrypt(id, cipher).getString("data"));
        // without a prefix the text is read as version 1.0
        assertEquals("13800138000", service.decrypt(id, cipher.substring(4)).getString("data"));
    }

    @Test
    void encryptionRefusesUnknownSchemesAndMissingKeys() {
        // An unknown scheme id gives a failed result whose description names the id, not an
        // exception; looking up an unknown scheme number below throws instead.
        JSONObject unknown = service.encrypt(9999L, "x");
        assertFalse(unknown.getBooleanValue("success"));
        assertEquals("未找到加密方案\"9999\"", unknown.getString("description"));
        assertThrows(RuntimeException.class, () -> service.getEncryptionScheme("NOPE"));

        // An empty ciphertext decrypts successfully to the empty string.
        JSONObject blank = service.decrypt(1001L, "");
        assertTrue(blank.getBooleanValue("success"));
        assertEquals("", blank.getString("data"));

        // only a 1.0 scheme gets a key on loading; a 2.0 scheme without one is refused
        DB.execute(DBRoute.base, "update t_perm_encryptionscheme set fversion = '2.0' where fid = 1003");
        // After the update scheme 1003 is at version 2.0 with no key, so encryption fails with the
        // key-fetch description instead of creating a key.
        JSONObject noKey = service.encrypt(1003L, "x");
        assertFalse(noKey.getBooleanValue("success"));
        assertEquals("工作密钥获取失败，请检查日志。", noKey.getString("description"));
    }

    @Test
    void decryptsEachVersionWithItsOwnKeyAfterRotation() {
        // Encrypted under 1.0 before the rotation; after rotating to 2.0 each text must still open
        // with the key its prefix names.
        String old = service.encrypt(1001L, "secret").getString("data");
        rotate(1001L, "PHONE", "2.0");
        String current = service.encrypt(1001L, "secret").getString("data");
        assertTrue(current.startsWith("2.0#"), current);
        assertEquals("secret", service.decrypt(1001L, old).getString("data"));
        assertEquals("secret", service.decrypt(1001L, current).getString("data"));
        // the old key does not open the new text
        assertFalse("secret".equals(service.decrypt(1001L, "1.0#" + current.substring(4)).getString("data")));
    }

    @Test
    void unprefixedTextIsReadWithTheVersionOneKeyAfterRotation() {
        // Drops the "1.0#" prefix, leaving text that decryption must read as version 1.0.
        String old = service.encrypt(1001L, "secret").getString("data").substring(4);
        rotate(1001L, "PHONE", "2.0");
        // another data center: no work key is cached yet
        RequestContext.get().setAccountId("service" + ACCOUNTS.incrementAndGet());
        JSONObject plain = service.decrypt(1001L, old);
        assertEquals("secret", plain.getString("data"), plain.toJSONString());
        // Batch form of the same case: null value, bare ciphertext, VARCHAR type. Decryption
        // writes the plaintext into the value.
        PrivacyDataModel legacy = datum(1, null, old, Types.VARCHAR);
        Map<String, List<PrivacyDataModel>> data = new HashMap<>();
        data.put("1001", new ArrayList<>(List.of(legacy)));
        // false selects decryption, true encryption.
        assertTrue(service.dataProcessing(data, false).isSuccess());
        assertEquals("secret", legacy.getValue());
    }

    @Test
    void batchEncryptsAndDecryptsPrivacyDataGroupedByScheme() {
        List<PrivacyDataModel> rows = new ArrayList<>();
        // 25 VARCHAR rows plus one BIGINT row, all in the single group "1001", so one batch call
        // handles several types together.
        for (int i = 0; i < 25; i++) {
            rows.add(datum(i, "value" + i, null, Types.VARCHAR));
        }
        rows.add(datum(99, 42, null, Types.BIGINT));
        Map<String, List<PrivacyDataModel>> data = new HashMap<>();
        data.put("1001", rows);
        // Encrypts in place: each row's encryptValue is filled with "1.0#"-prefixed text.
        SchemeDataProcessingResult encrypted = service.dataProcessing(data, true);
        assertTrue(encrypted.isSuccess(), encrypted.getDescription());
        for (PrivacyDataModel row : rows) {
            assertTrue(row.getEncryptValue().startsWith("1.0#"), row.getEncryptValue());
            // Clearing the values ensures that the decrypt pass below is what fills them again.
            row.setValue(null);
        }
        assertTrue(service.dataProcessing(data, false).isSuccess());
        assertEquals("value24", rows.get(24).getValue());
        // The BIGINT row comes back as the Long 42, not as the string "42", so the field type
        // decides how decrypted text is converted.
        assertEquals(42L, rows.get(25).getValue());
    }

    @Test
    void batchEncryptsWithTheHighestVersionAndDecryptsByPrefix() {
        String old = service.encrypt(1001L, "1234").getString("data");
        // After these two rotations the current version is 9.0 and 10.0 is in history. As strings
        // "9.0" sorts after "10.0", so encryption with 10.0 shows that versions are compared
        // numerically.
        rotate(1001L, "PHONE", "10.0");
        rotate(1001L, "PHONE", "9.0");
        PrivacyDataModel fresh = datum(1, "abc", null, Types.VARCHAR);
        PrivacyDataModel legacy = datum(2, null, old, Types.INTEGER);
        // A datum whose encryptValue is empty ends with a null value, even though a value "x" was
        // set before.
        PrivacyDataModel empty = datum(3, "x", "", Types.DECIMAL);
        Map<String, List<PrivacyDataModel>> data = new HashMap<>();
        data.put("1001", new ArrayList<>(List.of(fresh)));
        assertTrue(service.dataProcessing(data, true).isSuccess());
        // the versions are ordered as numbers: 10.0 is the highest
        assertTrue(fresh.getEncryptValue().startsWith("10.0#"), fresh.getEncryptValue());
        // One decrypt batch mixes a 10.0 text, a 1.0 text read with the history key, and an empty
        // text.
        data.put("1001", new ArrayList<>(List.of(fresh, legacy, empty)));
        fresh.setValue(null);
        assertTrue(service.dataProcessing(data, false).isSuccess());
        assertEquals("abc", fresh.getValue());
        // The INTEGER datum is expected back as the Long 1234.
        assertEquals(1234L, legacy.getValue());
        assertNull(empty.getValue());
    }

    @Test
    void batchReportsFailuresAndEmptyInput() {
        // An empty map succeeds without processing anything and says so in its description.
        SchemeDataProcessingResult empty = service.dataProcessing(new HashMap<>(), true);
        assertTrue(empty.isSuccess());
        assertEquals("数据集为空", empty.getDescription());

        Map<String, List<PrivacyDataModel>> unknown = new HashMap<>();
        // Within a batch an unknown scheme does not throw; the whole result fails with a general
        // encryption description.
        unknown.put("9999", new ArrayList<>(List.of(datum(1, "x", null, Types.VARCHAR))));
        SchemeDataProcessingResult failed = service.dataProcessing(unknown, true);
        assertFalse(failed.isSuccess());
        assertEquals("加密失败，详情请查看日志", failed.getDescription());

        Map<String, List<PrivacyDataModel>> badText = new HashMap<>();
        // The prefix is valid but the text is not ciphertext, so the batch reports the general
        // decryption failure.
        badText.put("1001", new ArrayList<>(List.of(datum(1, null, "1.0#not-cipher-text", Types.VARCHAR))));
        assertEquals("解密失败，详情请查看日志", service.dataProcessing(badText, false).getDescription());

        Map<String, List<PrivacyDataModel>> badId = new HashMap<>();
        // Map keys are parsed as numeric scheme ids: a non-numeric key throws
        // NumberFormatException even with an empty list, instead of giving a failed result.
        badId.put("PHONE", new ArrayList<>());
        assertThrows(NumberFormatException.class, () -> service.dataProcessing(badId, true));
    }
}
