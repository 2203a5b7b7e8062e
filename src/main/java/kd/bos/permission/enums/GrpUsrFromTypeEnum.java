/*
 * Lists the ways a user can enter a user group, each with a stored code, a description and a flag
 * telling whether a group sync rule produced it. getTypeList splits the stored codes by that flag,
 * so the two public list methods between them return all five codes and share none.
 */
package kd.bos.permission.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户组中用户的来源类型（存于 from_type）
 */
public enum GrpUsrFromTypeEnum {
    /** 手工添加 */
    HAND_ADD("1", "手工添加", false),
    /** 按用户组分类同步 */
    UGTYPE_SYNC("2", "按用户组分类同步", true),
    /** 用户组手工同步 */
    UG_HAND_SYNC("3", "用户组手工同步", true),
    /** 事件同步 */
    EVENT_SYNC("4", "事件同步", true),
    /** 定时同步 */
    TIME_SYNC("5", "定时同步", true);

    private final String type;
    private final String desc;
    /**
     * True for the four sync sources (codes 2 to 5) and false only for manual addition (code 1).
     */
    private final boolean fromGroupRule;

    GrpUsrFromTypeEnum(String type, String desc, boolean fromGroupRule) {
        this.type = type;
        this.desc = desc;
        this.fromGroupRule = fromGroupRule;
    }

    public String getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    /** 来源类型是否合法 */
    public static boolean check(GrpUsrFromTypeEnum fromType) {
        // Only a null value is rejected; every declared constant passes.
        return null != fromType;
    }

    /** 由用户同步规则同步进来的来源类型 */
    public static List<String> getFromGroupTypeList() {
        return getTypeList(true);
    }

    /** 手工添加的来源类型 */
    public static List<String> getHandAddTypeList() {
        return getTypeList(false);
    }

    private static List<String> getTypeList(boolean fromGroupRule) {
        // Codes come back in declaration order, so getTypeList(false) yields ["1"] and
        // getTypeList(true) yields ["2","3","4","5"]; each call returns a new mutable list.
        List<String> list = new ArrayList<>(5);
        for (GrpUsrFromTypeEnum one : values()) {
            if (one.fromGroupRule == fromGroupRule) {
                list.add(one.type);
            }
        }
        return list;
    }
}
