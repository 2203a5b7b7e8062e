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

    public Map<Integer, ?> getPassedMap() {
        return passedMap;
    }

    public Map<Integer, List<String>> getFailedErrorMap() {
        return failedErrorMap;
    }

    public Map<String, List<String>> getNumFailedErrorMap() {
        return numFailedErrorMap;
    }

    // step 6: user handover

    /** 不通过的原因 */
    private String msg = "";
    /** 通过时交给调用方的结果数据 */
    private String data;

    /**
     * 通过，data 为交给调用方的结果数据
     */
    public static PermCheckResp ok(Map<Integer, ?> passedMap, String data) {
        PermCheckResp resp = new PermCheckResp(true, passedMap, null, null);
        resp.data = data;
        return resp;
    }

    /**
     * 不通过，msg 为原因
     */
    public static PermCheckResp fail(String msg) {
        PermCheckResp resp = new PermCheckResp(false, null, null, null);
        resp.msg = null == msg ? "" : msg;
        return resp;
    }

    public String getMsg() {
        return msg;
    }

    public String getData() {
        return data;
    }
}
