/*
 * Stand-in for the host platform: the single-organisation mode. The stand-in runs with several
 * organisations, so that mode hides no field.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class SingleOrgContextHelper {

    public static boolean isFieldNeedHide(IDataEntityProperty property) {
        return false;
    }
}
