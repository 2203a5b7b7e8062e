package kd.bos.permission.model.perm.resp.bat;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 导入前校验结果：是否通过、通过的行、失败行的错误
 */
public class PermCheckResp implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 是否全部通过 */
    private boolean pass;
    /** 通过的行：行号-Bean */
    private Map<Integer, ?> passedMap;
    /** 失败的行：行号-错误 */
    private Map<Integer, List<String>> failedErrorMap;
    /** 失败的行：业务编码-错误 */
    private Map<String, List<String>> numFailedErrorMap;

    public PermCheckResp(boolean pass, Map<Integer, ?> passedMap, Map<Integer, List<String>> failedErrorMap, Map<String, List<String>> numFailedErrorMap) {
        this.pass = pass;
        this.passedMap = passedMap;
        this.failedErrorMap = failedErrorMap;
        this.numFailedErrorMap = numFailedErrorMap;
    }

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public Map<Integer, ?> getPassedMap() {
        return passedMap;
    }

    public void setPassedMap(Map<Integer, ?> passedMap) {
        this.passedMap = passedMap;
    }

    public Map<Integer, List<String>> getFailedErrorMap() {
        return failedErrorMap;
    }

    public void setFailedErrorMap(Map<Integer, List<String>> failedErrorMap) {
        this.failedErrorMap = failedErrorMap;
    }

    public Map<String, List<String>> getNumFailedErrorMap() {
        return numFailedErrorMap;
    }

    public void setNumFailedErrorMap(Map<String, List<String>> numFailedErrorMap) {
        this.numFailedErrorMap = numFailedErrorMap;
    }
}
