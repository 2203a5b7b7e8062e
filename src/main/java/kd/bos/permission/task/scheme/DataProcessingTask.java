/*
 * Encrypts or decrypts, in place, the privacy records at indexes start (inclusive) to end
 * (exclusive) of a list it does not own. Algorithm, key length, direction and versioned work keys
 * are copied from a TaskContext at construction, while the Cipher arrives separately through
 * setCipher. Encrypted values carry a key-version prefix so that decryption can pick the matching
 * key later.
 */
package kd.bos.permission.task.scheme;

import java.util.List;
import java.util.TreeMap;

import javax.crypto.Cipher;

import kd.bos.crypto.MultiEncrypters;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.privacy.utils.PrivacyDataConvertUtils;

public class DataProcessingTask {

    private static final Log LOG = LogFactory.getLog(DataProcessingTask.class);

    String algorithm;
    /**
     * Maps key version to work key. Because it is a TreeMap, lastKey is the greatest version in
     * string order, and encryption treats that one as current.
     */
    TreeMap<String, String> workKeys;
    int length;
    boolean isEncrypt;
    List<PrivacyDataModel> data;
    int start;
    int end;
    /**
     * Set only through setCipher; process passes it unchanged to every MultiEncrypters call, so it
     * is whatever was last set when process runs.
     */
    private Cipher cipher;

    public DataProcessingTask(TaskContext context, List<PrivacyDataModel> data, int start, int end) {
        this.algorithm = context.getAlgorithm();
        this.workKeys = context.getWorkKeys();
        this.length = context.getLength();
        this.isEncrypt = context.isEncrypt();
        this.data = data;
        this.start = start;
        this.end = end;
    }

    public void process() {
        for (int i = start; i < end; i++) {
            PrivacyDataModel datum = data.get(i);
            Object bizId = datum.getBizId();
            if (isEncrypt) {
                // 加密
                String value = encrypt(cipher, bizId, String.valueOf(datum.getValue()));
                datum.setEncryptValue(value);
            } else {
                // 解密
                String encryptValue = datum.getEncryptValue();
                int fieldType = datum.getFieldType();
                // A blank stored value skips decryption and goes straight to conversion.
                if (StringUtils.isBlank(encryptValue)) {
                    Object convertValue = convert(encryptValue, fieldType);
                    datum.setValue(convertValue);
                } else {
                    String value = decrypt(cipher, bizId, encryptValue);
                    Object convertValue = convert(value, fieldType);
                    datum.setValue(convertValue);
                }
            }
        }
    }

    private String encrypt(Cipher cipher, Object bizId, String bizData) {
        try {
            // For example, with versions "1" and "2", lastKey is "2" and a ciphertext X is stored
            // as "2#X"; a blank result is returned without a prefix.
            String currentVer = this.workKeys.lastKey();
            String encryptData = MultiEncrypters.encrypt(cipher, this.algorithm, this.workKeys.get(currentVer), this.length, bizData);
            return StringUtils.isBlank(encryptData) ? encryptData : currentVer + "#" + encryptData;
        } catch (Exception ex) {
            // 明文为隐私数据，不写入日志
            LOG.warn(String.format(
                    ResManager.loadKDString("DataProcessingTask【bizId：%1$s， bizData ：%2$s】加密失败", "DataProcessingTask_2", "bos-mservice-permission", new Object[0]),
                    bizId, "***"), ex);
            throw new RuntimeException(String.format(ResManager.loadKDString("bizId【%s】加密失败。", "DataProcessingTask_0", "bos-mservice-permission",
                    new Object[0]), bizId), ex);
        }
    }

    private String decrypt(Cipher cipher, Object bizId, String bizData) {
        try {
            // Text containing '#' is read as version#ciphertext and decrypted with that version's
            // key; text without '#' is treated as unprefixed and decrypted with the version 1.0
            // key.
            String[] split = bizData.split("#");
            if (split.length > 1) {
                String workKey = this.workKeys.get(split[0]);
                return MultiEncrypters.decrypt(cipher, this.algorithm, workKey, this.length, split[1]);
            } else {
                return MultiEncrypters.decrypt(cipher, this.algorithm, this.workKeys.get("1.0"), this.length, bizData);
            }
        } catch (Exception ex) {
            LOG.warn(String.format(
                    ResManager.loadKDString("DataProcessingTask【bizId：%1$s， bizData ：%2$s】解密失败", "DataProcessingTask_3", "bos-mservice-permission", new Object[0]),
                    bizId, bizData), ex);
            // The rethrown message names only the bizId, with the original exception chained as
            // its cause.
            throw new RuntimeException(String.format(ResManager.loadKDString("bizId【%s】解密失败。", "DataProcessingTask_1", "bos-mservice-permission",
                    new Object[0]), bizId), ex);
        }
    }

    /**
     * Turns decrypted text back into a typed value according to the record's numeric field type.
     */
    private Object convert(String value, int type) {
        return PrivacyDataConvertUtils.convert(value, type);
    }


    public void setCipher(Cipher cipher) {
        this.cipher = cipher;
    }
}
