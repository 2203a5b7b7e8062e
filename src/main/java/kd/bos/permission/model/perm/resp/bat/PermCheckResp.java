/*
 * Outcome of a pre-check, built through the constructor with per-row maps or through the ok and
 * fail factories. passedMap and failedErrorMap key rows by Integer, while numFailedErrorMap keys
 * its error lists by String. Each factory leaves the maps it does not take as null, so a reader
 * must null-check them.
 */
package kd.bos.permission.model.perm.resp.bat;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 预检查结果：是否通过、通过的行、失败行的错误信息，以及提示和结果数据
 */
public class PermCheckResp implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean pass;
    private Map<Integer, ?> passedMap;
    private Map<Integer, List<String>> failedErrorMap;
    private Map<String, List<String>> numFailedErrorMap;
    /**
     * msg defaults to an empty string rather than null, and fail keeps it that way by turning a
     * null message into "".
     */
    private String msg = "";
    private String data;

    public PermCheckResp(boolean pass, Map<Integer, ?> passedMap, Map<Integer, List<String>> failedErrorMap,
                         Map<String, List<String>> numFailedErrorMap) {
        this.pass = pass;
        this.passedMap = passedMap;
        this.failedErrorMap = failedErrorMap;
        this.numFailedErrorMap = numFailedErrorMap;
    }

    /**
     * 通过，data 为交给调用方的结果数据
     */
    public static PermCheckResp ok(Map<Integer, ?> passedMap, String data) {
        // data has no constructor parameter, so ok assigns it after construction; both error maps
        // stay null on this path.
        PermCheckResp resp = new PermCheckResp(true, passedMap, null, null);
        resp.data = data;
        return resp;
    }

    /**
     * 不通过，msg 为原因
     */
    public static PermCheckResp fail(String msg) {
        PermCheckResp resp = new PermCheckResp(false, null, null, null);
        resp.msg = msg == null ? "" : msg;
        return resp;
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

    public String getMsg() {
        return msg;
    }

    public String getData() {
        return data;
    }
}
