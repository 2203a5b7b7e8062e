package kd.bos.permission.model.perm.req.bat;

import java.io.Serializable;

/**
 * 保存前预检查的请求，各表单的检查请求继承它
 */
public class PermBeforeSaveCheckReq<T> implements Serializable {

    private static final long serialVersionUID = 1L;
}
