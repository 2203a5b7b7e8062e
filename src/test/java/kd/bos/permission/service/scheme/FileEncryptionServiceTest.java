/*
 * Tests the file service's stream cipher plug-in, which is created through the host's service
 * lookup and run against the scheme fixture. An encrypted stream is checked byte by byte: a fixed
 * custom prefix, a four-byte length, that many bytes of "#"-separated header fields (tenant,
 * account, scheme 1002, version 1.0 and a non-empty fifth field), then ciphertext in which the
 * plaintext no longer appears. Decryption is expected to restore the bytes exactly and to pass
 * through any stream without the prefix. Encryption and decryption must refuse when no file scheme
 * is configured or the header length is negative.
 */
package kd.bos.permission.service.scheme;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.fileservice.encrypter.StreamCipherService;
import kd.bos.host.Services;

class FileEncryptionServiceTest {

    private static final AtomicInteger ACCOUNTS = new AtomicInteger();
    /**
     * 34 bytes repeated 500 times gives 17000 bytes, so the output spans many cipher blocks and
     * any leak of the word "Quarterly" can be searched for.
     */
    private static final byte[] PLAIN = "Quarterly report: revenue up 12%.\n".repeat(500).getBytes(StandardCharsets.UTF_8);

    private StreamCipherService cipher;

    @BeforeEach
    void schemes() throws Exception {
        // A fresh account id per test keeps cached schemes and keys from carrying over.
        RequestContext.get().setAccountId("file" + ACCOUNTS.incrementAndGet());
        DB.execute(DBRoute.base, "RUNSCRIPT FROM 'classpath:scheme/schemes.sql'");
        // the file service's cipher plug-in, as the host registers it
        cipher = (StreamCipherService) Services.lookup("StreamCipherService").getDeclaredConstructor().newInstance();
    }

    private static byte[] read(InputStream in) throws Exception {
        // Try-with-resources on the existing variable closes the returned stream after it has been
        // read fully.
        try (in) {
            return in.readAllBytes();
        }
    }

    @Test
    void encryptsAFileBehindItsHeaderAndDecryptsItBack() throws Exception {
        byte[] encrypted = read(cipher.encrypt(new ByteArrayInputStream(PLAIN), null).getInputStream());
        int prefix = StreamCipherService.CUSTOM_PREFIX.length;
        assertArrayEquals(StreamCipherService.CUSTOM_PREFIX, Arrays.copyOf(encrypted, prefix));
        // ByteBuffer reads big-endian by default, so the length is the four bytes right after the
        // prefix, most significant first.
        int infoSize = ByteBuffer.wrap(encrypted, prefix, 4).getInt();
        String[] info = new String(encrypted, prefix + 4, infoSize).split("#");
        RequestContext ctx = RequestContext.get();
        assertEquals(ctx.getTenantId(), info[0]);
        assertEquals(ctx.getAccountId(), info[1]);
        assertEquals("1002", info[2]);
        assertEquals("1.0", info[3]);
        assertTrue(info[4].length() > 0);
        // ISO-8859-1 maps each byte to exactly one char, so indexOf scans the raw ciphertext bytes
        // for the plain word.
        assertTrue(new String(encrypted, StandardCharsets.ISO_8859_1).indexOf("Quarterly") < 0);

        assertArrayEquals(PLAIN, read(cipher.decrypt(new ByteArrayInputStream(encrypted), null).getInputStream()));
    }

    @Test
    void passesAPlainFileThroughOnDecrypt() throws Exception {
        // Input that does not start with the prefix is returned unchanged.
        assertArrayEquals(PLAIN, read(cipher.decrypt(new ByteArrayInputStream(PLAIN), null).getInputStream()));
    }

    @Test
    void refusesWithoutAFileSchemeOrWithABrokenHeader() {
        // Deleting the form parameters of bos_filesecurityparam leaves no file scheme, so
        // encryption throws instead of writing a header.
        DB.execute(DBRoute.base, "delete from t_bas_formparameter where fformid = 'bos_filesecurityparam'");
        KDException noScheme = assertThrows(KDException.class, () -> cipher.encrypt(new ByteArrayInputStream(PLAIN), null));
        assertEquals("EncryptFileError_1", noScheme.getErrorCode().getCode());
        assertTrue(noScheme.getMessage().contains("未找到对应文件加密方案"), noScheme.getMessage());

        // The prefix followed only by a length of -1; decryption rejects it with its own error
        // code.
        byte[] negative = ByteBuffer.allocate(StreamCipherService.CUSTOM_PREFIX.length + 4).put(StreamCipherService.CUSTOM_PREFIX).putInt(-1).array();
        KDException broken = assertThrows(KDException.class, () -> cipher.decrypt(new ByteArrayInputStream(negative), null));
        assertEquals("DncryptFileError_1", broken.getErrorCode().getCode());
    }
}
