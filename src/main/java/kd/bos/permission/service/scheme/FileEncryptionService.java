/*
 * Encrypts and decrypts file streams for the file service, staging each result in a per-tenant
 * temp file and returning a stream over it. Encryption loads the file encryption scheme named in
 * the security system parameters, fetches the scheme's work key and key id from
 * EncryptSchemeService, then writes a header of CUSTOM_PREFIX, a 4-byte length and a "#"-joined
 * info string before the ciphertext. Decryption reads that header back to find the scheme, version
 * and key id, and passes streams without the prefix through unchanged. Both paths map failures to
 * KDException codes and hand the temp file to FileTimeoutUtil for removal.
 */
package kd.bos.permission.service.scheme;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.crypto.Cipher;

import kd.bos.context.RequestContext;
import kd.bos.crypto.MultiEncrypters;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.config.FileServiceTenantConfig;
import kd.bos.fileservice.encrypter.EncryptionConfig;
import kd.bos.fileservice.encrypter.StreamCipherResult;
import kd.bos.fileservice.encrypter.StreamCipherService;
import kd.bos.fileservice.utils.FileTimeoutUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.model.EncryptionScheme;
import kd.bos.permission.util.SchemeUtil;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.ConfigurationUtil;

public class FileEncryptionService implements StreamCipherService {

    private static final String SPLIT_TAG = "#";
    private static final Log LOG = LogFactory.getLog(FileEncryptionService.class);
    /**
     * Looked up once when the class loads and shared by every call; both encrypt and decrypt
     * depend on it for schemes and work keys.
     */
    private static final EncryptSchemeService service = (EncryptSchemeService)ServiceFactory.getService("EncryptSchemeService");


    @Override
    public StreamCipherResult encrypt(InputStream inputStream, EncryptionConfig config) {
        // A random UUID name keeps concurrent calls in the same tenant and account directory from
        // writing to the same temp file.
        String fileName = "encrypt_" + UUID.randomUUID().toString().replace("-", "") + ".tmp";
        File tempFile = new File(getTempDirPath(), fileName);
        createTempDir(tempFile);
        Path tempFilePath = tempFile.toPath();

        // Stays null until the scheme is loaded; the catch block uses this to tell early failures
        // from later ones.
        EncryptionScheme encryptionParams = null;

        try (OutputStream outputStream = Files.newOutputStream(tempFilePath)) {

            long schemeId = 0L;
            Map<String, Object> schemeMap = (Map<String, Object>) SystemParamServiceHelper.loadPublicParametersFromCache("bos_filesecurityparam").get("file_encrypt_scheme");
            // This exception is thrown before encryptionParams is set, so the catch block rethrows
            // it as EncryptFileError_1 carrying this message.
            if(!Objects.nonNull(schemeMap) || !Objects.nonNull(schemeMap.get("id"))) {
                String msg = ResManager.loadKDString("未找到对应文件加密方案，请到“系统参数->安全参数”中进行配置。", "FileEncryptionService_4", "bos-mservice-permission");
                throw new KDException(new ErrorCode("EncryptFileError_5", msg));
            }
            schemeId = Long.parseLong(String.valueOf(schemeMap.get("id")));
            encryptionParams = service.getEncryptionScheme(schemeId);

            String publicKey = encryptionParams.getSchemeKey();
            String publicKeyId = service.getWorkKeyId(publicKey);
            if (StringUtils.isBlank(publicKeyId)) {
                String msg = ResManager.loadKDString("获取数据密钥Id失败。", "FileEncryptionService_3", "bos-mservice-permission");
                throw new KDException(new ErrorCode("EncryptFileError_2", msg));
            }

            String version = encryptionParams.getVersion();
            String workKey = service.getWorkKey(schemeId, version, publicKey);
            if (StringUtils.isBlank(workKey)) {
                String msg = ResManager.loadKDString("获取数据密钥失败。", "FileEncryptionService_2", "bos-mservice-permission");
                throw new KDException(new ErrorCode("EncryptFileError_3", msg));
            }

            // Header info is tenantId#accountId#schemeId#version#publicKeyId; decrypt splits on
            // the same tag and reads fields 2, 3 and 4, so field order must not change.
            StringBuffer sb = new StringBuffer();
            sb.append(RequestContext.get().getTenantId());
            sb.append(SPLIT_TAG);
            sb.append(RequestContext.get().getAccountId());
            sb.append(SPLIT_TAG);
            sb.append(schemeId);
            sb.append(SPLIT_TAG);
            sb.append(version);
            sb.append(SPLIT_TAG);
            sb.append(publicKeyId);
            // Encoded with the platform default charset, the same one decrypt uses to rebuild the
            // string.
            byte[] buff = sb.toString().getBytes();
            // Layout is prefix, then the info length as a big-endian int, then the info bytes; a
            // 30-byte info string gives CUSTOM_PREFIX.length + 34 bytes.
            ByteBuffer buf = ByteBuffer.allocate(CUSTOM_PREFIX.length + 4 + buff.length);
            buf.put(CUSTOM_PREFIX);
            buf.putInt(buff.length);
            buf.put(buff);
            // Flip moves the buffer from writing to reading so the loop below emits bytes from
            // position zero.
            buf.flip();
            // 将缓冲区内容写入输出流
            while (buf.hasRemaining()) {
                outputStream.write(buf.get());
            }

            String algorithm = encryptionParams.getAlgorithm();
            Cipher cipher = MultiEncrypters.getCipher(algorithm);
            MultiEncrypters.encrypt(cipher, algorithm, workKey, encryptionParams.getLength(), inputStream, outputStream);

            // The size is taken after the try-with-resources output stream is still open, so it
            // reflects bytes already written through to the file.
            return result(Files.newInputStream(tempFilePath), tempFile.length());
        } catch (Exception e) {
            LOG.error("encrypt file error", e);
            if (encryptionParams == null) {
                throw new KDException(new ErrorCode("EncryptFileError_1", e.getMessage()));
            }
            // Errors this method raised itself keep their own code and message instead of being
            // replaced by the generic one.
            if(e instanceof KDException && ((KDException)e).getErrorCode().getCode().startsWith("EncryptFileError_")) {
                throw new KDException(((KDException)e).getErrorCode(), e.getMessage());
            }
            String msg = ResManager.loadKDString("文件加密失败，详情请查看日志。", "FileEncryptionService_0", "bos-mservice-permission");
            throw new KDException(new ErrorCode("EncryptFileError_4", msg));
        }finally {
            // Runs on success too, so the temp file behind the returned stream is handed off with
            // the tenant's survival time rather than deleted outright here.
            FileTimeoutUtil.removeFile(tempFile.getAbsolutePath(), null, FileServiceTenantConfig.FILE_SECURITY_DECRYPT_SURVIVAL.getLongTenant());
        }
    }


    @Override
    public StreamCipherResult decrypt(InputStream inputStream, EncryptionConfig config) {
        String fileName = "decrypt_" + UUID.randomUUID().toString().replace("-", "") + ".tmp";
        File tempFile = new File(getTempDirPath(), fileName);
        createTempDir(tempFile);
        Path tempFilePath = tempFile.toPath();

        EncryptionScheme encryptionParams = null;

       try(OutputStream outputStream = Files.newOutputStream(tempFilePath)) {

           // Mark and reset are needed to rewind when the prefix is absent, so unsupported streams
           // are wrapped in a buffered stream.
           if (!inputStream.markSupported()) {
               inputStream = new BufferedInputStream(inputStream);
           }

           // The unlimited read limit keeps the mark valid however far the prefix check reads
           // before reset.
           inputStream.mark(Integer.MAX_VALUE);
           byte[] custPrefixData = new byte[CUSTOM_PREFIX.length];
           int custPrefixRead = inputStream.read(custPrefixData);
           if (custPrefixRead < CUSTOM_PREFIX.length || !Arrays.equals(custPrefixData, CUSTOM_PREFIX)) {
               inputStream.reset();
               // Data without the prefix is treated as never encrypted and returned as-is from its
               // start, with no size.
               return result(inputStream);
           }
           byte[] buffSize = readFully(inputStream, 4);
           // Read as a big-endian int to match putInt on the encrypt side.
           int infoSize = ByteBuffer.wrap(buffSize).getInt();
           byte[] buff = readFully(inputStream, infoSize);
           String infoStr = new String(buff);
           String[] infoArr = infoStr.split(SPLIT_TAG);
           // Indexes match the encrypt header order: 2 is the scheme id, 3 the version, 4 the key
           // id.
           long schemeId = Long.parseLong(infoArr[2]);
           String version = infoArr[3];

           encryptionParams = service.getEncryptionScheme(schemeId);
           // The key is chosen by the version recorded in the header, so files written under an
           // earlier version look up that version's key.
           String publicKey0 = encryptionParams.getSchemeKey(version);

           String workKey = service.getWorkKey(schemeId, version, publicKey0);
           // When the scheme service has no work key for this version, the key id stored in the
           // header is used with the service public key to rebuild it through SchemeUtil.
           if (StringUtils.isBlank(workKey)) {
               // 工作密钥不存在时，使用文件头中记录的密钥id重新获取工作密钥
               String publicKeyId = infoArr[4];
               String publicKey = service.getPublicKey();
               PublicKey key = RSAEncrypterUtil.getPublicKey(publicKey);
               workKey = SchemeUtil.getWorkKey(schemeId, version, publicKeyId, key);
               if (StringUtils.isBlank(workKey)) {
                   String msg = ResManager.loadKDString("获取数据密钥失败。", "FileEncryptionService_2", "bos-mservice-permission");
                   throw new KDException(new ErrorCode("DecryptFileError_2", msg));
               }
           }

           String algorithm = encryptionParams.getAlgorithm();
           Cipher cipher = MultiEncrypters.getCipher(algorithm);
           MultiEncrypters.decrypt(cipher, algorithm, workKey, encryptionParams.getLength(), inputStream, outputStream);

           return result(Files.newInputStream(tempFilePath), tempFile.length());
       } catch (Exception e) {
           LOG.error("decrypt file error", e);
           if (encryptionParams == null) {
               throw new KDException(new ErrorCode("DncryptFileError_1", e.getMessage()));
           }
           // Both encrypt and decrypt codes raised here keep their code and message; anything else
           // becomes DecryptFileError_3.
           if (e instanceof KDException && (((KDException)e).getErrorCode().getCode().startsWith("EncryptFileError_")
                   || ((KDException)e).getErrorCode().getCode().startsWith("DecryptFileError_"))) {
               throw new KDException(((KDException)e).getErrorCode(), e.getMessage());
           }
           String msg = ResManager.loadKDString("文件解密失败，详情请查看日志。", "FileEncryptionService_1", "bos-mservice-permission");
           throw new KDException(new ErrorCode("DecryptFileError_3", msg));
       } finally {
           FileTimeoutUtil.removeFile(tempFile.getAbsolutePath(), null, FileServiceTenantConfig.FILE_SECURITY_DECRYPT_SURVIVAL.getLongTenant());
       }
    }

    /**
     * Builds base/tenantId/accountId, for example /tmp/t1/a1 when no tenant directory is
     * configured and java.io.tmpdir is /tmp.
     */
    private String getTempDirPath() {
        String tempDirPath = FileServiceTenantConfig.FILE_SECURITY_TEMP_FILE_DIR.getStringTenant();
        if (StringUtils.isBlank(tempDirPath)) {
            tempDirPath = ConfigurationUtil.getString("java.io.tmpdir");
        }
        return tempDirPath + File.separator + RequestContext.get().getTenantId()
                + File.separator + RequestContext.get().getAccountId();
    }

    /**
     * Reads exactly size bytes in chunks of at most 8192, for example 8192, 8192 and 3616 for
     * 20000; zero returns an empty array, a negative size throws IOException and early end of
     * stream throws EOFException.
     */
    private byte[] readFully(InputStream in, int size) throws IOException {
        if (size < 0) {
            throw new IOException("invalid file header length: " + size);
        }
        // Initial capacity is capped so an oversized length in the header does not allocate that
        // many bytes up front.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 8192));
        byte[] chunk = new byte[8192];
        int remaining = size;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0) {
                throw new EOFException("unexpected end of file header");
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Creates missing parent directories of the temp file; the mkdirs result is not checked, so a
     * failure shows up when the file is opened.
     */
    private void createTempDir(File tempFile) {
        File parentFile = tempFile.getParentFile();
        if (parentFile != null && !parentFile.exists()) {
            parentFile.mkdirs();
        }
    }

    private StreamCipherResult result(InputStream inputStream, long size) {
        return new StreamCipherResult(inputStream, size);
    }

    private StreamCipherResult result(InputStream inputStream) {
        return new StreamCipherResult(inputStream);
    }
}
