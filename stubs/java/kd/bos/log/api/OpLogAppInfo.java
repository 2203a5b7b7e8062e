/*
 * Stand-in for the host platform: an operation log record on a business object.
 */
package kd.bos.log.api;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo extends AppLogInfo {

    private String opKey;
    private String modifyBillID;
    private String modifyBillNo;

    public void setOpName(String opKey, MultiLangEnumBridge name) {
        this.opKey = opKey;
        setOpName(name.loadKDString());
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpDesc(MultiLangEnumBridge template, String[] args) {
        setOpDescription(String.format(template.loadKDString(), (Object[]) args));
    }

    public String getModifyBillID() {
        return modifyBillID;
    }

    public void setModifyBillID(String modifyBillID) {
        this.modifyBillID = modifyBillID;
    }

    public String getModifyBillNo() {
        return modifyBillNo;
    }

    public void setModifyBillNo(String modifyBillNo) {
        this.modifyBillNo = modifyBillNo;
    }
}
