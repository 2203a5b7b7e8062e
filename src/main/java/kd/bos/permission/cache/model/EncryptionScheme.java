/*
 * Holds one encryption scheme with its current key and version, plus a map of earlier versions
 * that each carry their own scheme key. It is a mutable bean: every field is set through its
 * setter, and nothing here checks that version and schemeKey agree. getSchemeKey(version) is the
 * one method with logic, resolving the key for a version whether it is the current one or a
 * historical one.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;
import java.util.Map;

/**
 * 加密方案（t_perm_encryptionscheme 的一行及其历史版本），缓存并序列化为 JSON
 */
public class EncryptionScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    private long pkId;
    private String number;
    private String name;
    /** 算法（加密变换名） */
    private String algorithm;
    /** 密钥长度 */
    private int length;
    /** 当前版本的方案密钥 */
    private String schemeKey;
    /** 当前版本 */
    private String version;
    /** 版本号 -> 历史版本 */
    private Map<String, SchemeHistoryVersion> historyVersions;
    /** 密钥来源，"0" 为平台生成 */
    private String source;
    /** 托管的数据密钥 */
    private String trustDataKey;

    public long getPkId() {
        return pkId;
    }

    public void setPkId(long pkId) {
        this.pkId = pkId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getSchemeKey() {
        return schemeKey;
    }

    /**
     * 指定版本的方案密钥：当前版本取当前密钥，否则取历史版本的密钥，未知版本为 null
     */
    public String getSchemeKey(String version) {
        // The current version is checked first: with "3" current and "3" asked, schemeKey is
        // returned without consulting the history; a null argument never matches here.
        if (version != null && version.equals(this.version)) {
            return schemeKey;
        }
        // Otherwise the history map decides; a null map or a version missing from it yields null,
        // so asking "1" when the history holds only "2" gives null.
        SchemeHistoryVersion history = historyVersions == null ? null : historyVersions.get(version);
        return history == null ? null : history.getSchemeKey();
    }

    public void setSchemeKey(String schemeKey) {
        this.schemeKey = schemeKey;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Map<String, SchemeHistoryVersion> getHistoryVersions() {
        return historyVersions;
    }

    public void setHistoryVersions(Map<String, SchemeHistoryVersion> historyVersions) {
        this.historyVersions = historyVersions;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTrustDataKey() {
        return trustDataKey;
    }

    public void setTrustDataKey(String trustDataKey) {
        this.trustDataKey = trustDataKey;
    }
}
