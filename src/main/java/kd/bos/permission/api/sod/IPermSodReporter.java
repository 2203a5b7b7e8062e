package kd.bos.permission.api.sod;

import java.util.Collection;

/**
 * SoD扫描结果收集器：扫描服务把风险和进度消息交给它保存
 */
public interface IPermSodReporter {

    /**
     * 添加一条风险；空、重复或扫描已停止时返回false
     */
    boolean add(PermSodRisk risk);

    /**
     * 添加多条风险；有一条被接受即返回true
     */
    boolean addAll(Collection<PermSodRisk> risks);

    /**
     * 扫描是否已停止
     */
    boolean isStop();

    /**
     * 保存的报告明细是否已达到上限
     */
    boolean isDetailCountAbort();

    /**
     * 添加一条进度消息
     */
    void addProgressMessage(String message);
}
