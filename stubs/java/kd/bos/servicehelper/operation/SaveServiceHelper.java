/*
 * Stand-in for the host platform: saves entity objects (see kd.bos.host.EntityStore).
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.EntityStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        return EntityStore.save(objects);
    }

    /**
     * The type argument is ignored in this stub, unlike the platform helper, which saves the
     * objects as that entity type.
     */
    public static Object[] save(IDataEntityType type, DynamicObject[] objects) {
        return EntityStore.save(objects);
    }

    public static void update(DynamicObject[] objects) {
        EntityStore.save(objects);
    }

    public static OperationResult saveOperate(String entityNumber, DynamicObject[] objects, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entityNumber, objects, option);
    }
}
