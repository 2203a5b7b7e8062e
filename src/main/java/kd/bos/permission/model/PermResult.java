/*
 * Generic service result with a code, a message and a payload, built mostly through the static ok
 * and fail factories. A new result counts as successful, with an empty message and null data,
 * until something changes it.
 */
package kd.bos.permission.model;

import java.io.Serializable;

/**
 * 权限服务的通用结果：code 为 0 表示成功，-1 表示失败；msg 为提示，data 为结果数据
 */
public class PermResult implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int CODE_OK = 0;
    public static final int CODE_FAIL = -1;

    /**
     * These defaults make new PermResult() and ok() the same: code 0, msg "" and data null.
     */
    private int code = CODE_OK;
    private String msg = "";
    private Object data;

    public PermResult() {
    }

    public static PermResult ok() {
        return new PermResult();
    }

    public static PermResult ok(CharSequence msg) {
        PermResult result = new PermResult();
        // A null message becomes "", so getMsg stays non-null when the result comes from a
        // factory; setMsg itself accepts null.
        result.setMsg(msg == null ? "" : msg.toString());
        return result;
    }

    /**
     * A String argument picks ok(CharSequence) and becomes the message, not the data; cast it to
     * Object to store a string as data.
     */
    public static PermResult ok(Object data) {
        PermResult result = new PermResult();
        result.setData(data);
        return result;
    }

    public static PermResult fail(CharSequence msg) {
        PermResult result = new PermResult();
        result.setCode(CODE_FAIL);
        result.setMsg(msg == null ? "" : msg.toString());
        return result;
    }

    /**
     * Any code other than 0 counts as failure, not just -1.
     */
    public boolean isOk() {
        return code == CODE_OK;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "PermResult{code=" + code + ", msg=" + msg + ", data=" + data + "}";
    }
}
