/*
 * Stand-in for the host platform: deletes entity objects with their entries.
 */
package kd.bos.servicehelper.operation;

import kd.bos.host.EntityStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityNumber, QFilter[] filters) {
        return EntityStore.delete(entityNumber, filters);
    }
}
