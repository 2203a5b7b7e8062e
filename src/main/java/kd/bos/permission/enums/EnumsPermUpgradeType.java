/*
 * Maps each permission upgrade type code to the fully qualified name of the class that handles it;
 * ILLEGAL, with code "-1" and an empty handler, marks an unrecognised type. Codes and class names
 * are fixed per constant and exposed through getters.
 */
package kd.bos.permission.enums;

/**
 * 权限升级类型：类型编码与处理类
 */
public enum EnumsPermUpgradeType {

    /** 非法的类型 */
    ILLEGAL("-1", ""),
    /** 追加权限项：实体权限项 -> 实体权限项 */
    APPENDPERMITEM_ENTPERMITEM2ENTPERMITEM("1", "kd.bos.permission.cache.util.AppendPermItemAuthUpgradeUtil"),
    /** 追加权限项：应用 -> 原应用 */
    APPENDPERMITEM_APP2ORIAPP("2", "kd.bos.permission.cache.util.AppendPermItemAuthByAppUpgradeUtil"),
    /** 追加权限项：应用实体 -> 应用实体 */
    APPENDPERMITEM_APPENT2APPENT("3", "kd.bos.permission.cache.util.AppendPermByAppEntNumMapAuthorizeUtil"),
    /** 追加权限项：管理员 */
    APPENDPERMITEM_BYADMIN("4", "kd.bos.permission.cache.util.AppendPermByAdminUpgradeUtil"),
    /** 追加权限项：确定的应用实体权限项 */
    APPENDPERMITEM_SUREAPPENTPERMITEM("5", "kd.bos.permission.cache.util.AppendPermBySureAppEntPermItemUtil"),
    /** 通用角色数据规则升级到新模型 */
    COMROLE_DATARULE_MODEL_UPGRADE("6", "kd.bos.permission.cache.util.UpgradeRoleDataRuleNewModelUtil"),
    /** 管理员密码策略升级 */
    ADMINPWDSCHEME_UPPER("7", "kd.bos.permission.servicehelper.upgrade.AdminPswStrategyUpgradeService"),
    /** 权限控制的实体数据初始化 */
    PERMENT_INIT("8", "kd.bos.permission.servicehelper.upgrade.PermEntInitUpgradeService"),
    /** 角色账号关系最小行列规则的分组关联值拆分 */
    USRGRPREL_RULE_GRPREFVALUE_MIGRATION("9", "kd.bos.permission.servicehelper.upgrade.UsrGrpRelRuleGrpRefValueMigration");

    /**
     * Type code as text, e.g. "1" for APPENDPERMITEM_ENTPERMITEM2ENTPERMITEM; no two constants
     * share a code.
     */
    private final String type;
    /**
     * Handler class named as a string, so moving or renaming that class breaks the link without a
     * compile error.
     */
    private final String handler;

    EnumsPermUpgradeType(String type, String handler) {
        this.type = type;
        this.handler = handler;
    }

    public String getType() {
        return type;
    }

    public String getHandler() {
        return handler;
    }

    /**
     * True only for ILLEGAL; comparing by identity works because each enum constant exists once.
     */
    public boolean illegal() {
        return this == ILLEGAL;
    }
}
