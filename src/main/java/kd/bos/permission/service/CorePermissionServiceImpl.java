package kd.bos.permission.service;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.permission.api.ICorePermissionService;

/**
 * Core permission questions of the organisation picker.
 */
public class CorePermissionServiceImpl implements ICorePermissionService {

    /**
     * An entity whose function permission is controlled by organisation lists only the
     * organisations the user holds view on.
     */
    @Override
    public boolean isBindingViewPerm(String entityNum) {
        PermissionControlType ctrlType = EntityMetadataCache.getDataEntityType(entityNum).getPermissionControlType();
        return ctrlType.isControlFunction() && "DIM_ORG".equals(ctrlType.getDimension());
    }
}
