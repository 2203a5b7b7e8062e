/* Stand-in for the host platform: the callback named when a shown form closes (plug-in and action id). */
package kd.bos.form;

public class CloseCallBack {

    private String actionId;

    public CloseCallBack() {
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }
}
