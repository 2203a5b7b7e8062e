/*
 * Immutable record of one past scheme version, its key and its time; EncryptionScheme stores these
 * by version number, and getSchemeKey(version) reads the key from here.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 加密方案的历史版本（t_perm_scheme_versions 的一行）
 */
public class SchemeHistoryVersion implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 版本号 */
    private final String version;

    /** 该版本的方案密钥 */
    private final String schemeKey;

    /** 版本时间 */
    private final Date time;

    public SchemeHistoryVersion(String version, String schemeKey, Date time) {
        this.version = version;
        this.schemeKey = schemeKey;
        this.time = time;
    }

    public String getVersion() {
        return version;
    }

    public String getSchemeKey() {
        return schemeKey;
    }

    public Date getTime() {
        return time;
    }
}
