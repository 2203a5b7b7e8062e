package kd.bos.permission.api;

/**
 * Core permission questions the organisation picker asks.
 */
public interface ICorePermissionService {

    /**
     * Whether the entity's organisation list is limited to the organisations the user holds view on.
     */
    boolean isBindingViewPerm(String entityNum);
}
