/*
 * Stand-in for the host platform: the file service's cipher plug-in, called on upload (encrypt)
 * and download (decrypt). CUSTOM_PREFIX marks a file that a plug-in encrypted.
 */
package kd.bos.fileservice.encrypter;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public interface StreamCipherService {

    byte[] CUSTOM_PREFIX = "ENCFILE1".getBytes(StandardCharsets.US_ASCII);

    StreamCipherResult encrypt(InputStream inputStream, EncryptionConfig config);

    StreamCipherResult decrypt(InputStream inputStream, EncryptionConfig config);
}
