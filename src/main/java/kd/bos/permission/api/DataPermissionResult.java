package kd.bos.permission.api;

import java.io.Serializable;
import java.util.List;

/**
 * Data rules of a user in an organisation (user rules first, then role rules).
 */
public class DataPermissionResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<DataRule> dataRules;

    public List<DataRule> getDataRules() {
        return dataRules;
    }

    public void setDataRules(List<DataRule> dataRules) {
        this.dataRules = dataRules;
    }
}
