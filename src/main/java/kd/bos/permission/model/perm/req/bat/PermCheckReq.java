/*
 * Serializable request type with no fields of its own, holding only its serial version.
 */
package kd.bos.permission.model.perm.req.bat;

import java.io.Serializable;

/**
 * 删除前校验的请求
 */
public class PermCheckReq implements Serializable {

    private static final long serialVersionUID = 1L;
}
