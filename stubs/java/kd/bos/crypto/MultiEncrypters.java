/*
 * Stand-in for the host platform: the symmetric crypto dispatcher, handing on to javax.crypto.
 * The catalogue holds the AES transformations of the JDK and the SM4 ones of Bouncy Castle.
 * The key bytes are the first keyLength/8 bytes of the SHA-256 of the work key text; each
 * encryption draws a random IV that leads the cipher text (Base64 for text, raw for streams).
 */
package kd.bos.crypto;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Cipher text is the 16-byte IV followed by the cipher output, so decryption takes the IV off the
 * front before it initialises the cipher. The key length is checked against the algorithm's own
 * list, so SM4 accepts only 128.
 */
public class MultiEncrypters {

    private static final List<Integer> AES_LENGTHS = List.of(128, 192, 256);
    private static final List<Integer> SM4_LENGTHS = List.of(128);
    private static final int IV_SIZE = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    public static List<AlgorithmDesc> getAllAlgorithm() {
        return List.of(new AlgorithmDesc("AES/CBC/PKCS5Padding", AES_LENGTHS),
                new AlgorithmDesc("AES/CTR/NoPadding", AES_LENGTHS),
                new AlgorithmDesc("SM4/CBC/PKCS5Padding", SM4_LENGTHS),
                new AlgorithmDesc("SM4/CTR/NoPadding", SM4_LENGTHS));
    }

    public static List<AlgorithmDesc> getFileEncryptAlgo() {
        return List.of(new AlgorithmDesc("AES/CTR/NoPadding", AES_LENGTHS), new AlgorithmDesc("SM4/CTR/NoPadding", SM4_LENGTHS));
    }

    public static Cipher getCipher(String algorithm) {
        try {
            return Cipher.getInstance(algorithm);
        } catch (Exception e) {
            throw new IllegalArgumentException("unsupported algorithm " + algorithm, e);
        }
    }

    public static String encrypt(String algorithm, String workKey, int keyLength, String text) throws Exception {
        return encrypt(getCipher(algorithm), algorithm, workKey, keyLength, text);
    }

    public static String decrypt(String algorithm, String workKey, int keyLength, String text) throws Exception {
        return decrypt(getCipher(algorithm), algorithm, workKey, keyLength, text);
    }

    public static String encrypt(Cipher cipher, String algorithm, String workKey, int keyLength, String text) throws Exception {
        byte[] iv = init(cipher, Cipher.ENCRYPT_MODE, workKey, keyLength, null);
        byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] all = Arrays.copyOf(iv, iv.length + body.length);
        System.arraycopy(body, 0, all, iv.length, body.length);
        return Base64.getEncoder().encodeToString(all);
    }

    public static String decrypt(Cipher cipher, String algorithm, String workKey, int keyLength, String text) throws Exception {
        byte[] all = Base64.getDecoder().decode(text);
        init(cipher, Cipher.DECRYPT_MODE, workKey, keyLength, Arrays.copyOf(all, IV_SIZE));
        return new String(cipher.doFinal(all, IV_SIZE, all.length - IV_SIZE), StandardCharsets.UTF_8);
    }

    public static void encrypt(Cipher cipher, String algorithm, String workKey, int keyLength, InputStream in, OutputStream out) throws Exception {
        out.write(init(cipher, Cipher.ENCRYPT_MODE, workKey, keyLength, null));
        CipherOutputStream cipherOut = new CipherOutputStream(out, cipher);
        in.transferTo(cipherOut);
        // Closing the cipher stream runs the final block and also closes out.
        cipherOut.close();
    }

    public static void decrypt(Cipher cipher, String algorithm, String workKey, int keyLength, InputStream in, OutputStream out) throws Exception {
        byte[] iv = in.readNBytes(IV_SIZE);
        init(cipher, Cipher.DECRYPT_MODE, workKey, keyLength, iv);
        try (CipherInputStream cipherIn = new CipherInputStream(in, cipher)) {
            cipherIn.transferTo(out);
        }
    }

    /** Initialises the cipher with the key and IV (a new random one when null); gives the IV. */
    private static byte[] init(Cipher cipher, int mode, String workKey, int keyLength, byte[] iv) throws Exception {
        if (workKey == null || workKey.isEmpty()) {
            throw new IllegalArgumentException("work key is empty");
        }
        // The key algorithm is the first segment of the transformation, e.g. "SM4/CTR/NoPadding"
        // gives SM4.
        String keyAlgorithm = cipher.getAlgorithm().split("/")[0];
        if (!("SM4".equals(keyAlgorithm) ? SM4_LENGTHS : AES_LENGTHS).contains(keyLength)) {
            throw new IllegalArgumentException("unsupported key length " + keyLength);
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(workKey.getBytes(StandardCharsets.UTF_8));
        if (iv == null) {
            iv = new byte[IV_SIZE];
            RANDOM.nextBytes(iv);
        }
        cipher.init(mode, new SecretKeySpec(digest, 0, keyLength / 8, keyAlgorithm), new IvParameterSpec(iv));
        return iv;
    }
}
