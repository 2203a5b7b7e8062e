/*
 * Plain holder, unlike most responses here not Serializable, for four maps of DynamicObject:
 * users, apps, entities and permission items. Each map stays null until its setter runs, and
 * getters return the stored map.
 */
package kd.bos.permission.model.perm.resp.common;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Users, apps, entities and permission items loaded by id.
 */
public class GetBaseDataDynMapResp {

    /**
     * Keys are typed Object, so a lookup must use the key type the filler used; for example,
     * get("1") does not find an entry stored under 1L.
     */
    private Map<Object, DynamicObject> userDynMap;
    private Map<Object, DynamicObject> appDynMap;
    private Map<Object, DynamicObject> entDynMap;
    private Map<Object, DynamicObject> permItemDynMap;

    public Map<Object, DynamicObject> getUserDynMap() {
        return userDynMap;
    }

    public void setUserDynMap(Map<Object, DynamicObject> userDynMap) {
        this.userDynMap = userDynMap;
    }

    public Map<Object, DynamicObject> getAppDynMap() {
        return appDynMap;
    }

    public void setAppDynMap(Map<Object, DynamicObject> appDynMap) {
        this.appDynMap = appDynMap;
    }

    public Map<Object, DynamicObject> getEntDynMap() {
        return entDynMap;
    }

    public void setEntDynMap(Map<Object, DynamicObject> entDynMap) {
        this.entDynMap = entDynMap;
    }

    public Map<Object, DynamicObject> getPermItemDynMap() {
        return permItemDynMap;
    }

    public void setPermItemDynMap(Map<Object, DynamicObject> permItemDynMap) {
        this.permItemDynMap = permItemDynMap;
    }
}
