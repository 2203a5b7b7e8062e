/*
 * Contract for one upgrade step; the default upgrade does nothing and simply returns
 * PermResult.ok().
 */
package kd.bos.permission.servicehelper.upgrade;

import kd.bos.permission.model.PermResult;

public interface IPermUpgrade {

    /**
     * 升级
     *
     */
    default PermResult upgrade() {
        return PermResult.ok();
    }
}
