package kd.bos.permission.api.sod;

/**
 * SoD扫描服务（扩展点：kd.bos.permission.service.sod.IPermSodService）
 */
public interface IPermSodService {

    /**
     * 扫描一个规则分类下的所有规则，并把风险交给reporter
     *
     * @param plan     扫描方案（单个分类）
     * @param reporter 扫描结果收集器
     */
    void execute(PermSodPlan plan, IPermSodReporter reporter);
}
