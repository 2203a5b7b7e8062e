/*
 * Base class for field validators. The constructor stores the value to check, the caption used in
 * messages and whether blank is allowed; subclasses implement prepare and check against these
 * protected fields.
 */
package kd.bos.permission.util;

/**
 * 功    能：基础资料字段校验器基类
 */
public abstract class BaseDataValidator {

    // 待校验的值，子类可改写
    protected String checkObj;
    // 字段名称，用于提示
    protected String fieldCaption;
    // 是否允许为空
    protected boolean blankAble;

    public BaseDataValidator(String checkObj, String fieldCaption, boolean blankAble) {
        this.checkObj = checkObj;
        this.fieldCaption = fieldCaption;
        this.blankAble = blankAble;
    }

    public abstract void prepare();

    public abstract void check();
}
