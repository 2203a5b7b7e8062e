/*
 * Serializable holder for the crypto settings that a DataProcessingTask copies: algorithm, key
 * length, encrypt-or-decrypt flag, and either a single work key or a versioned key map.
 */
package kd.bos.permission.task.scheme;

import java.io.Serializable;
import java.util.TreeMap;

public class TaskContext implements Serializable {

    private static final long serialVersionUID = 5161257448757144745L;
    private final String algorithm;
    private final int length;
    private final boolean isEncrypt;
    private String workKey;
    private TreeMap<String, String> workKeys;

    /**
     * Single-key form: workKeys stays null and the key is exposed only through getWorkKey.
     */
    public TaskContext(String algorithm, String workKey, int length, boolean isEncrypt) {
        this.algorithm = algorithm;
        this.workKey = workKey;
        this.length = length;
        this.isEncrypt = isEncrypt;
    }

    /**
     * Versioned form: keys are indexed by version string. DataProcessingTask reads this map and
     * encrypts with its last key.
     */
    public TaskContext(String algorithm, int length, TreeMap<String, String> workKeys, boolean isEncrypt) {
        this.algorithm = algorithm;
        this.workKeys = workKeys;
        this.length = length;
        this.isEncrypt = isEncrypt;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public TreeMap<String, String> getWorkKeys() {
        return workKeys;
    }

    public int getLength() {
        return length;
    }

    public boolean isEncrypt() {
        return isEncrypt;
    }

    public String getWorkKey() {
        return workKey;
    }
}
