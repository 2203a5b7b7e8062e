/*
 * Gathers the common parameters of a permission-log entry: whether to log, how the log number is
 * produced, the source form and application, the operation and the object it acts on, the client,
 * and data snapshots before and after the change. check is the one method with logic; it throws
 * KDBizException on the first required value it finds empty, testing form identity, then
 * operation, then, when asked, the operation item id. The operation time is stamped when the
 * object is created and can be overwritten through its setter.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;
import java.util.Date;

import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;

/**
 * 权限日志公用参数：来源表单、应用、操作、操作对象、客户端
 */
public class PermLogReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 是否记录权限日志 */
    private boolean signPermLog;
    /** 日志编号是否由调用方生成 */
    private boolean permNumberSelfGen;
    /**
     * A plain string slot; nothing here generates the number or ties it to permNumberSelfGen.
     */
    private String permNumber;
    private String formIdentity;
    private String appId;
    private String busiFrom;
    private String busiType;
    private String op;
    private String opbtn;
    private String interfaceMethod;
    private String opItemId;
    private String opItemNumber;
    private String opItemName;
    /**
     * Initialised at construction, so an operTime never set reports when this request object was
     * created; the getter returns the stored Date itself, so changing it changes this request.
     */
    private Date operTime = new Date();
    private String clientType;
    private String clientIp;

    /**
     * 校验公用参数：来源表单和操作必填，checkOpItem 为 true 时操作对象也必填
     */
    public void check(boolean checkOpItem) {
        // Checks run in a fixed order and stop at the first failure, so a request missing both
        // formIdentity and op reports only formIdentity.
        if (StringUtils.isEmpty(formIdentity)) {
            throw new KDBizException("PermLogReq: formIdentity is empty.");
        }
        if (StringUtils.isEmpty(op)) {
            throw new KDBizException("PermLogReq: op is empty.");
        }
        // The && short-circuits, so with checkOpItem false opItemId is not read at all; for
        // example check(false) with formIdentity and op filled returns normally even when no
        // opItemId was set. opItemNumber and opItemName are never checked here.
        if (checkOpItem && StringUtils.isEmpty(opItemId)) {
            throw new KDBizException("PermLogReq: opItemId is empty.");
        }
    }

    public boolean getSignPermLog() {
        return signPermLog;
    }

    public void setSignPermLog(boolean signPermLog) {
        this.signPermLog = signPermLog;
    }

    public boolean getPermNumberSelfGen() {
        return permNumberSelfGen;
    }

    public void setPermNumberSelfGen(boolean permNumberSelfGen) {
        this.permNumberSelfGen = permNumberSelfGen;
    }

    public String getPermNumber() {
        return permNumber;
    }

    public void setPermNumber(String permNumber) {
        this.permNumber = permNumber;
    }

    public String getFormIdentity() {
        return formIdentity;
    }

    public void setFormIdentity(String formIdentity) {
        this.formIdentity = formIdentity;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getBusiFrom() {
        return busiFrom;
    }

    public void setBusiFrom(String busiFrom) {
        this.busiFrom = busiFrom;
    }

    public String getBusiType() {
        return busiType;
    }

    public void setBusiType(String busiType) {
        this.busiType = busiType;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public String getOpbtn() {
        return opbtn;
    }

    public void setOpbtn(String opbtn) {
        this.opbtn = opbtn;
    }

    public String getInterfaceMethod() {
        return interfaceMethod;
    }

    public void setInterfaceMethod(String interfaceMethod) {
        this.interfaceMethod = interfaceMethod;
    }

    public String getOpItemId() {
        return opItemId;
    }

    public void setOpItemId(String opItemId) {
        this.opItemId = opItemId;
    }

    public String getOpItemNumber() {
        return opItemNumber;
    }

    public void setOpItemNumber(String opItemNumber) {
        this.opItemNumber = opItemNumber;
    }

    public String getOpItemName() {
        return opItemName;
    }

    public void setOpItemName(String opItemName) {
        this.opItemName = opItemName;
    }

    public Date getOperTime() {
        return operTime;
    }

    public void setOperTime(Date operTime) {
        this.operTime = operTime;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    /**
     * Stored without checks like the other string fields.
     */
    private String cloudId;
    /** 变更前、后的数据，原样记入日志 */
    private Object preData;
    /**
     * Both snapshots are typed Object and kept by reference, so any value can be attached and
     * later changes to that object show through this request.
     */
    private Object afterData;

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public Object getPreData() {
        return preData;
    }

    public void setPreData(Object preData) {
        this.preData = preData;
    }

    public Object getAfterData() {
        return afterData;
    }

    public void setAfterData(Object afterData) {
        this.afterData = afterData;
    }
}
