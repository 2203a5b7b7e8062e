/*
 * Result of processing privacy data by scheme: a success flag, a message, and the processed
 * records grouped by scheme id. A new instance reports failure, since success defaults to false,
 * and holds null data until setData is called. getData returns the stored map itself.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.db.privacy.model.PrivacyDataModel;

/**
 * 按加密方案批量加解密的结果：是否成功、提示信息及处理后的数据集（方案id -> 隐私数据）
 */
public class SchemeDataProcessingResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private String description;
    private Map<String, List<PrivacyDataModel>> data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, List<PrivacyDataModel>> getData() {
        return data;
    }

    public void setData(Map<String, List<PrivacyDataModel>> data) {
        this.data = data;
    }
}
