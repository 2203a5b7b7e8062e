/*
 * Carries one SoD scan report row, or an error message when built by error(). The full constructor
 * fills in the rule and the risky data record. Setters then add the main and mutex items and the
 * control type and object, and getSourceTypes() collects the source entities that granted the
 * right, which getSource() joins into text.
 */
package kd.bos.permission.api.sod;

import java.util.EnumSet;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

/**
 * SoD风险：一条扫描报告明细（或一条错误信息）
 */
public class PermSodRisk {

    /**
     * A value of 0 marks a plan-level error made by error(String).
     */
    private long ruleId;
    private String riskEntity;
    private Object riskDataId;
    private String riskDataNumber;
    private ILocaleString riskDataName;
    private Object mainItemId;
    private Object mutexItemId;
    private String ctrlType;
    /**
     * A primitive long, so it stays 0 until setCtrlObjectId is called.
     */
    private long ctrlObjectId;
    /**
     * Kept as an EnumSet, so iteration follows the enum's declaration order whatever the order of
     * insertion.
     */
    private Set<PermSodSourceType> sourceTypes = EnumSet.noneOf(PermSodSourceType.class);
    private ILocaleString description;

    public PermSodRisk() {
    }

    public PermSodRisk(long ruleId, String riskEntity, Object riskDataId, String riskDataNumber, ILocaleString riskDataName) {
        this.ruleId = ruleId;
        this.riskEntity = riskEntity;
        this.riskDataId = riskDataId;
        this.riskDataNumber = riskDataNumber;
        this.riskDataName = riskDataName;
    }

    /**
     * 方案级错误信息
     */
    public static PermSodRisk error(String message) {
        // Delegates with rule id 0, which sets plan-level errors apart from rule errors.
        return error(0L, message);
    }

    /**
     * 规则的错误信息
     */
    public static PermSodRisk error(long ruleId, String message) {
        // Only ruleId and description are filled; the entity, data and item fields stay null and
        // sourceTypes stays empty.
        PermSodRisk risk = new PermSodRisk();
        risk.ruleId = ruleId;
        risk.description = new LocaleString(message);
        return risk;
    }

    /**
     * 权限来源：来源实体编码，逗号分隔
     */
    public String getSource() {
        // With no source type the result is null, not an empty string.
        if (sourceTypes.isEmpty()) {
            return null;
        }
        // Values are joined with commas in enum order, so {PERM_ROLE, BOS_USER} gives
        // "bos_user,perm_role".
        StringJoiner source = new StringJoiner(",");
        sourceTypes.forEach(sourceType -> source.add(sourceType.getValue()));
        return source.toString();
    }

    public long getRuleId() {
        return ruleId;
    }

    public String getRiskEntity() {
        return riskEntity;
    }

    public Object getRiskDataId() {
        return riskDataId;
    }

    public void setRiskDataId(Object riskDataId) {
        this.riskDataId = riskDataId;
    }

    public String getRiskDataNumber() {
        return riskDataNumber;
    }

    public void setRiskDataNumber(String riskDataNumber) {
        this.riskDataNumber = riskDataNumber;
    }

    public ILocaleString getRiskDataName() {
        return riskDataName;
    }

    public void setRiskDataName(ILocaleString riskDataName) {
        this.riskDataName = riskDataName;
    }

    public Object getMainItemId() {
        return mainItemId;
    }

    public void setMainItemId(Object mainItemId) {
        this.mainItemId = mainItemId;
    }

    public Object getMutexItemId() {
        return mutexItemId;
    }

    public void setMutexItemId(Object mutexItemId) {
        this.mutexItemId = mutexItemId;
    }

    public String getCtrlType() {
        return ctrlType;
    }

    public void setCtrlType(String ctrlType) {
        this.ctrlType = ctrlType;
    }

    public long getCtrlObjectId() {
        return ctrlObjectId;
    }

    public void setCtrlObjectId(long ctrlObjectId) {
        this.ctrlObjectId = ctrlObjectId;
    }

    public Set<PermSodSourceType> getSourceTypes() {
        return sourceTypes;
    }

    public ILocaleString getDescription() {
        return description;
    }
}
