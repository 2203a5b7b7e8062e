/*
 * JAXB-bindable bean holding an id, a number, a modify version and a data string; with
 * @XmlRootElement and public getter/setter pairs, JAXB maps each property by default.
 */
package kd.bos.permission.model.perm.req.upgrade.xml;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * 权限升级脚本（xml）：id、编码（permUpgradePreProcess）、修改版本与数据（请求的 json 数组）
 */
@XmlRootElement
public class PermUpgradeMetaXml {

    /**
     * Boxed, so unlike modifyVersion it stays null when absent.
     */
    private Long id;

    private String number;

    /**
     * Primitive long, so it reads 0 when never set or when absent from the XML.
     */
    private long modifyVersion;

    private String data;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public long getModifyVersion() {
        return modifyVersion;
    }

    public void setModifyVersion(long modifyVersion) {
        this.modifyVersion = modifyVersion;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
