/*
 * Stand-in for the host platform: runs an entity operation: "save" saves the objects (stamping
 * the creation time of a new object that has a createtime field), "delete" deletes them by id. Any other operation key is refused with an error result.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.EntityStore;
import kd.bos.host.Metadata;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] objects, OperateOption option) {
        if ("save".equals(operationKey)) {
            for (DynamicObject object : objects) {
                if (object.get("createtime") == null && object.getDynamicObjectType().getProperty("createtime") != null) {
                    object.set("createtime", new Date());
                }
            }
            EntityStore.save(objects);
            List<Object> ids = new ArrayList<>();
            for (DynamicObject object : objects) {
                ids.add(object.getPkValue());
            }
            return OperationResult.success(ids);
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject object : objects) {
            ids.add(object.getPkValue());
        }
        return executeOperate(operationKey, entityNumber, ids.toArray(), option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds, OperateOption option) {
        if ("delete".equals(operationKey)) {
            List<Object> ids = new ArrayList<>(List.of(pkIds));
            EntityStore.deleteRows(Metadata.entity(entityNumber), ids);
            return OperationResult.success(ids);
        }
        return OperationResult.failure("operation " + operationKey + " of " + entityNumber + " is not run by the host stand-in");
    }
}
