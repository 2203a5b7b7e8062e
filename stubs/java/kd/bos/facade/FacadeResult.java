/*
 * Stand-in for the host platform: the result of a facade hook (success unless told otherwise).
 */
package kd.bos.facade;

public class FacadeResult {

    private boolean success = true;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
