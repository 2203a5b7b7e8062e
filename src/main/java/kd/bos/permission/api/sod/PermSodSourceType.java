/*
 * Entity numbers that an SoD risk can name as its object type or permission source; getValue
 * returns the entity number, and PermSodRisk.getSource joins these values.
 */
package kd.bos.permission.api.sod;

/**
 * SoD风险的对象类型与权限来源，值为对应实体的编码
 */
public enum PermSodSourceType {

    BOS_USER("bos_user"),
    BOS_USERGROUP("bos_usergroup"),
    PERM_ROLE("perm_role"),
    /**
     * The value does not follow the constant's name, so look entities up by getValue rather than
     * by name().
     */
    PERM_USERROLE("perm_userrole_multype"),
    PERM_USRGRPROLE("perm_usrgrprole"),
    PERM_BUSIROLE("perm_busirole"),
    PERM_USERBIZROLE("perm_userbizrole"),
    PERM_USRGRPBUSIROLE("perm_usrgrpbusirole"),
    PERM_USERPERMDETAIL("perm_userpermdetail"),
    PERM_SUPERUSER("perm_superuser"),
    PERM_ADMINGROUP("perm_admingroup"),
    PERM_ADMINSCHEME("perm_adminscheme"),
    PERM_ADMINTYPE("perm_admintype");

    private final String value;

    PermSodSourceType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
