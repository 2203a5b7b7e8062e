/*
 * Serializable pair of a file name and its text content, both plain strings that start null and
 * are stored as given.
 */
package kd.bos.permission.model.perm.req.upgrade;

import java.io.Serializable;

/**
 * 权限升级预处理的脚本文件
 */
public class PermUpgradePreProcessFile implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fileName;

    /**
     * The whole content is held in one string, so a large file sits fully in memory.
     */
    private String content;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
